/*
 * Registers a view type that opens a tab listing the file changes of one global undo entry.
 * Opening the tab fetches the patches for the location's user and undo log reference, turns each
 * into a delta with old text, new text and a status, and stores these on a new tab entity.
 * Rendering sorts the deltas and, for each one, waits for up to two diff editors and, when both
 * texts exist, a diff computed in the background. Editors and diffs are created lazily and kept on
 * the tab entity, keyed by an id string and by path.
 */
package fleet.diff.frontend

import andel.text.Text

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.intellij.openapi.util.text.NaturalComparator

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.FileAddress
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.service
import fleet.compose.theme.components.Icon
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.launchOnce
import fleet.compose.theme.theme
import fleet.diff.common.SideBySideDiff
import fleet.diff.common.ijDiff
import fleet.frontend.VcsStatus
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.viewType
import fleet.frontend.statusIcon
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.navigation.common.api.ViewTypeId

import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.toList

import noria.ui.core.boundary
import noria.ui.withModifier

/**
 * Id under which the view type is registered below; locations of this type are opened by the Open
 * handler there.
 */
val CrossFileChangeTabTypeId = ViewTypeId<CrossFileChangeTabLocation>("cross-file-change-tab")

fun ContributionScope.registerCrossTabChangeTabViewType(pluginScope: PluginScope) {
  viewType(CrossFileChangeTabTypeId, CrossFileChangeTabLocation.serializer()) {
    Open { _, tabLocation ->
      val api = service(UndoApi)!!.api
      // The flow is collected in full here, so Open suspends until every patch has arrived.
      val patches = api.getGlobalPatch(tabLocation.userId, tabLocation.globalUndoLogRef).toList()
      val tab = createTab(patches)
      View(tab) {
        header {
          displayName = tabLocation.displayName
        }
        Renderer { _: RenderOptions ->
          tabView(pluginScope, tab)
        }
      }
    }
  }
}

private suspend fun createTab(patches: List<UndoApi.PatchDelta>): CrossFileChangeTabEntity {
  // The tab is created first with empty state so that each delta can name it as parent; the deltas
  // are stored in a second change.
  val tab = change {
    new(CrossFileChangeTabEntity) {
      set(DeltasViewStateEntity.DeltasViewStateAttr, DeltasViewStateData())
      set(CrossFileChangeTabEntity.deltasAttr, emptyList())
      set(CrossFileChangeTabEntity.diffsAttr, persistentMapOf())
    }
  }
  val deltas = patches.mapNotNull { patch ->
    val path = patch.path ?: return@mapNotNull null
    // Status follows from which texts exist: both give Modified, only the old one gives Removed,
    // and only the new one gives Added. A patch with neither text, or with no path, is dropped.
    val vcsStatus = when {
      patch.oldText != null && patch.newText != null -> VcsStatus.Modified
      patch.oldText != null -> VcsStatus.Removed
      patch.newText != null -> VcsStatus.Added
      else -> return@mapNotNull null
    }
    PatchEntryDelta(
      path = path,
      oldText = patch.oldText?.let { Text.fromString(it) },
      newText = patch.newText?.let { Text.fromString(it) },
      vcsStatus = vcsStatus,
      parent = tab
    )
  }
  change {
    tab.deltas = deltas
  }
  return tab
}

@Composable
@Suppress("NAME_SHADOWING")
private fun tabView(pluginScope: PluginScope, tab: CrossFileChangeTabEntity) {
  // Sorting compares only file names, in natural order, so file2 comes before file10; deltas with
  // the same name keep their stored order.
  val deltas = tab.deltas.sortedWith { d1, d2 ->
    NaturalComparator.INSTANCE.compare(
      d1.path.path.name,
      d2.path.path.name
    )
  }
  val viewState = tab.asDeltasViewsState(pluginScope)
  val model = DeltasViewModel(
    items = deltas,
    state = viewState
  )
  withModifier(Modifier.fillMaxSize().background(theme[ThemeKeys.IslandBackground])) {
    // The trailing lambda builds each delta's body and returns null while that delta's editors or
    // diff are not ready.
    DeltasView(
      model = model,
      plaqueRenderer = { delta, colors ->
        plaque(delta, colors)
      }
    ) { delta ->
      val leftModel = getOrCreateDiffEditor(
        pluginScope,
        id = "${tab.eid}-change-${delta.id}/editor-left",
        content = delta.oldText,
        owner = tab,
        fileAddress = delta.path,
      )
      // Editor ids join the tab's entity id, the delta id and a side suffix, so each side of each
      // delta maps to its own editor under this tab.
      val rightModel = getOrCreateDiffEditor(
        pluginScope,
        id = "${tab.eid}-change-${delta.id}/editor-right",
        content = delta.newText,
        owner = tab,
        fileAddress = delta.path
      )
      // Diffs are looked up by path, so deltas with the same path share one stored diff.
      val diff = tab.diffs[delta.path]
      // A side whose text does not exist gets no editor; only a side whose editor is not made yet
      // is waited for.
      if (delta.oldText != null && leftModel == null || delta.newText != null && rightModel == null) {
        null
      }
      else {
        // With both texts, the diff is computed once per path in the background; until it is stored
        // in tab.diffs no entry is rendered. With one side only, the entry shows that side.
        if (diff == null && delta.oldText != null && delta.newText != null) {
          launchOnce {
            loadDiff(tab, delta)
          }
          null
        }
        else {
          patchEntry(
            pluginScope,
            left = leftModel,
            right = rightModel,
            diff = diff
          )
        }
      }
    }
  }
}

/**
 * Computes the diff away from rendering and stores it in tab.diffs, where the renderer reads it.
 */
private suspend fun loadDiff(tab: CrossFileChangeTabEntity, delta: PatchEntryDelta): SideBySideDiff {
  return withEntities(tab) {
    // Both texts are always non-null here: this is launched only for a delta with both texts, so
    // Added and Removed deltas never get a diff.
    val textBefore = delta.oldText!!
    val textAfter = delta.newText!!
    val diff = ijDiff(textBefore, textAfter)
    change {
      // The tab may have been removed while the diff was computed; in that case the result is only
      // returned and not stored.
      tab.takeIfExists()?.let {
        it.diffs = it.diffs.put(delta.path, diff)
      }
    }
    diff
  }
}

@Composable
private fun plaque(delta: Delta, colors: DeltaPlaqueTextColors) {
  // Draws the status icon, when statusIcon has one for that status, then the file with its icon, 4
  // dp apart and centred vertically.
  boundary {
    Row(
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      val icon = statusIcon(delta.vcsStatus)
      if (icon != null) {
        Icon(icon)
      }
      FileWithIcon(delta, colors = colors)
    }
  }
}

@Composable
private fun getOrCreateDiffEditor(
  pluginScope: PluginScope,
  content: Text?,
  id: String,
  fileAddress: FileAddress,
  owner: Entity
): DiffEditorEntity? {
  // A missing text gives no editor at all; the caller tells this apart from a pending editor by
  // checking the text itself.
  if (content == null) {
    return null
  }
  val existing = lookupEditorDiffEntity(owner, id)
  if (existing != null) {
    return existing
  }
  else {
    // The editor is created asynchronously; until it exists nothing is returned
    launchOnce {
      // The lookup is repeated inside the change because another launch may have created the
      // editor first, and the owner check skips creation once the tab is gone.
      pluginScope.changeAsync {
        val existingEntity = lookupEditorDiffEntity(owner, id)
        if (existingEntity == null && owner.exists()) {
          createDiffEditorEntity(pluginScope, owner, id, fileAddress, content)
        }
      }
    }
    return null
  }
}

/**
 * Scans every editor owned by the entity for a matching id; if several match, the first one found
 * is returned.
 */
private fun lookupEditorDiffEntity(entity: Entity, id: String): DiffEditorEntity? =
  entities(DiffEditorEntity.ownerAttr, entity).firstOrNull { it.id == id }
