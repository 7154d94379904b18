/*
 * Describes the changed files of a deltas view, where navigating from one of them lands, and what
 * holds the focus. It also binds a tab entity's stored state to DeltasViewState. The list and
 * scroll states live in durable state keyed by the entity. Focus, expansion and the scroll target
 * are read from the entity's DeltasViewStateData and written through asynchronous changes, so a
 * read right after a write can still see the old value.
 */
package fleet.diff.frontend

import andel.text.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.frontend.VcsStatus
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.db.durableState
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewLocation
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.launch
import noria.ClosureContext
import noria.NoriaContext
import noria.ReadScope
import noria.StateCell
import noria.impl.currentContext
import noria.model.Action
import noria.model.ActionId
import noria.model.DataKey
import noria.model.buildAction
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListState
import noria.ui.core.ScrollState

typealias DeltaPlaqueRenderer = NoriaContext.(Delta, DeltaPlaqueTextColors) -> Unit
typealias DeltaRenderer = NoriaContext.(Delta, StateCell<DeltasViewFocusState?>, Dp) -> Unit

/** One changed file in a deltas view. */
interface Delta {
  val id: String
  val path: FileAddress
  val oldPath: FileAddress?
  val newPath: FileAddress?
  val vcsStatus: VcsStatus
  fun defaultNavigateLocation(): DeltaLocation
}

/** A file that one global undo step changed: its texts before and after, either of which may be missing. */
data class PatchEntryDelta(
  override val path: FileAddress,
  val oldText: Text?,
  val newText: Text?,
  override val vcsStatus: VcsStatus,
  val parent: Entity,
) : Delta {
  /**
   * The id is the path's text, so two deltas of one path share an id.
   */
  override val id: String get() = path.toString()
  /**
   * No old text means no old path, as for a created file; likewise, no new text gives no new path.
   */
  override val oldPath: FileAddress? get() = path.takeIf { oldText != null }
  override val newPath: FileAddress? get() = path.takeIf { newText != null }
  /**
   * Navigation always starts at the working copy's first offset.
   */
  override fun defaultNavigateLocation(): DeltaLocation = DeltaLocation.WorkingCopy(0)
}

/** Where navigating from a delta lands in its working copy. */
sealed class DeltaLocation {
  data class WorkingCopy(val offset: Long) : DeltaLocation()
  data class TextAndLine(val text: Text, val line: Int) : DeltaLocation()
}

data class DeltaPlaqueTextColors(val primaryText: Color, val secondaryText: Color)

/** What has the focus in a deltas view: a delta's plaque, or one of the editors of an expanded delta. */
sealed class DeltasViewFocusState {
  data class Delta(val path: FileAddress) : DeltasViewFocusState()
  data class Editor(val editor: EditorEntity) : DeltasViewFocusState()
}

/**
 * An expanded flag for each path, and the path to scroll to, if any.
 */
data class ExpandedMapState(val keys: PersistentMap<FileAddress, Boolean>, val scrollTo: FileAddress?)

/** The height key shared by every collapsed delta. */
object CollapsedDeltaHeightKey

val DeltaPathKey = DataKey<FileAddress>("deltaPath")
val DeltaKey = DataKey<Delta>("delta")

/**
 * Only the cursor row hands on its path; every other row gives an empty map.
 */
internal class DeltaViewFocusLambda(private val isCursor: Boolean, private val path: FileAddress) : () -> Map<DataKey<*>, Any?> {
  override fun invoke(): Map<DataKey<*>, Any?> = if (isCursor) mapOf(DeltaPathKey to path) else emptyMap()
}

/**
 * As for the path, but this hands on the whole delta.
 */
internal class DeltaViewOverrideFocusLambda(private val isCursor: Boolean, private val delta: Delta) : () -> Map<DataKey<*>, Any?> {
  override fun invoke(): Map<DataKey<*>, Any?> = if (isCursor) mapOf(DeltaKey to delta) else emptyMap()
}

internal class DeltaRowClickCallback(private val toggleExpanded: (ClosureContext) -> Unit) : (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) = toggleExpanded(context)
}

/** The delta's navigate action: the host goes to the location [DeltaLocationAction] gives. */
internal fun deltaNavigateAction(delta: Delta): Action = buildAction(ActionId("diff.NavigateToDelta"), "Navigate to File") {
  // Navigation runs in a coroutine, going to each location that DeltaLocationAction returns, in
  // order.
  callback {
    coroutineScope.launch {
      DeltaLocationAction(delta)(actionContext).forEach { navigate(it as ViewLocation<*>) }
    }
  }
}

/** The deltas view state of a tab entity: expansion, scroll target and focus live in its [DeltasViewStateData]. */
fun DeltasViewStateEntity.asDeltasViewsState(pluginScope: PluginScope): DeltasViewState {
  val entity = this
  val context = currentContext
  // The durable states are keyed by the entity and a name, so each tab keeps its own list and
  // scroll state.
  val list = context.durableState(entity, "listState") { ListState() }
  val scroll = context.durableState(entity, "scrollState") { ScrollState() }
  // Applies f to the entity's data as it is when the change runs, not as it was when update was
  // called.
  fun update(f: (DeltasViewStateData) -> DeltasViewStateData) = pluginScope.changeAsync {
    entity[DeltasViewStateEntity.DeltasViewStateAttr] = f(entity.deltasViewState)
  }
  // Reads go straight to the entity; writes go through update.
  val focus = object : StateCell<DeltasViewFocusState?> {
    override var value: DeltasViewFocusState?
      get() = entity.deltasViewState.focus
      set(v) { update { it.copy(focus = v) } }
  }
  return object : DeltasViewState {
    override fun listState(): StateCell<ListState> = list
    override fun focusState(): StateCell<DeltasViewFocusState?> = focus
    override fun scrollState(): StateCell<ScrollState> = scroll
    /**
     * Paths set to false stay in the map but are not counted.
     */
    override fun getExpandedCount(): Int = entity.deltasViewState.expanded.count { it.value }
    /**
     * A path that was never set gets the caller's default.
     */
    override fun getExpanded(path: FileAddress, defaultValue: Boolean): Boolean = entity.deltasViewState.expanded[path] ?: defaultValue
    /**
     * Puts the flag into the persistent map, replacing any earlier flag for that path.
     */
    override fun updateExpanded(path: FileAddress, expanded: Boolean) { update { it.copy(expanded = it.expanded.put(path, expanded)) } }
    override fun getScrollTo(): FileAddress? = entity.deltasViewState.scrollTo
    override fun updateScrollTo(value: FileAddress?) { update { it.copy(scrollTo = value) } }
  }
}
