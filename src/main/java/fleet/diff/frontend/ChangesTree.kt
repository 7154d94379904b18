/*
 * Models and draws the changes tree. ChangesTreeModel wraps each item in a node that carries its
 * own hover flows, and works out once which nodes are selected. changesTreeOverlay lays the nodes
 * out in a vertical scroll. It gives every row the actions through LocalContextMenuDispatch and
 * its hover modifier through LocalRowModifier, which row code reads back with modifier().
 * RenderChangedItem draws one row, and each ChangedItem draws its own name and status.
 */
package fleet.diff.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.HoverElement
import androidx.compose.ui.Modifier
import androidx.compose.ui.record
import androidx.compose.ui.unit.Dp

import fleet.api.FileAddress
import fleet.api.name
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.focusData
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.VcsStatus
import fleet.frontend.fsd.fileIcon
import fleet.frontend.maybeStatusColor

import kotlinx.coroutines.flow.MutableStateFlow

import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.DataKey
import noria.model.ThemeKey
import noria.model.components.TreePath
import noria.ui.components.scroll
import noria.ui.components.tree.SelectionTree
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeNode
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState

/** One changed file or folder of the changes tree. */
abstract class ChangedItem(val fileAddress: FileAddress, val workspaceRoot: FileAddress?, val status: VcsStatus) {
  abstract val icon: ThemeKey<String>?

  fun getViewModel(details: List<Action>) = ChangedItemViewModel(this, Modifier.contextActions(details))

  /** The item's name and what goes with it, after its icons. */
  @Composable
  abstract fun RowScope.render(showVcsStatus: Boolean, itemCellColors: ItemCellColors, opts: TreeItemOpts)
}

/** A changed file; a moved one keeps the address it had. */
class ChangedFileItem(
  fileAddress: FileAddress,
  status: VcsStatus,
  val oldAddress: FileAddress? = null,
  workspaceRoot: FileAddress? = null,
) : ChangedItem(fileAddress, workspaceRoot, status) {
  override val icon get() = fileIcon(fileAddress)

  @Composable
  override fun RowScope.render(showVcsStatus: Boolean, itemCellColors: ItemCellColors, opts: TreeItemOpts) {
    // The name takes the status colour when the status has one, and the regular text colour
    // otherwise.
    UiText(fileAddress.name, status.maybeStatusColor()?.let { theme[it] } ?: itemCellColors.text)
    // The old address is shown only for a moved file that has one.
    if (status == VcsStatus.Moved && oldAddress != null) {
      MovedFileAddress(fileAddress, oldAddress, workspaceRoot, itemCellColors.secondaryText)
    }
    if (showVcsStatus) UiText(status.name.lowercase(), itemCellColors.secondaryText)
  }
}

/** A row as the tree shows it: the item, and its context menu. */
class ChangedItemViewModel(val item: ChangedItem, val contextMenu: Modifier)

/**
 * Both flows are set together on each hover event; hoverSettled stays null until the first one.
 */
class ChangedItemDisplayOpts(
  val hover: MutableStateFlow<Boolean> = MutableStateFlow(false),
  val hoverSettled: MutableStateFlow<Boolean?> = MutableStateFlow(null),
)

class ChangesTreeNode(override val item: ChangedItem) : TreeNode<ChangedItem> {
  val path = TreePath(listOf(item.fileAddress))
  val opts = ChangedItemDisplayOpts()
}

/** The changed items, one row each, and the ones selected. */
class ChangesTreeModel(items: List<ChangedItem>, selection: List<ChangedItem> = emptyList()) {
  val nodes = items.map(::ChangesTreeNode)
  val tree = object : SelectionTree<ChangedItem> {
    // Membership uses equals, which ChangedFileItem does not override, so the same item objects
    // must be passed as selection. The selection is worked out once, at construction.
    override val selection = nodes.filter { it.item in selection }
  }
  /**
   * A plain in-memory cell, starting at a default ScrollState.
   */
  val scrollState: StateCell<ScrollState> = object : StateCell<ScrollState> {
    override var value = ScrollState()
  }
}

/** Names by which UI tests find the tree. */
class ChangesTreeTestDataKeys(val tree: String)

/** The changed files that the tree's selection hands on to its actions. */
val ChangedFilesDataKey = DataKey<List<ChangedFileItem>>("changedFiles")

/** The actions that a row's context menu offers. */
val LocalContextMenuDispatch = compositionLocalOf<List<Action>> { emptyList() }

/**
 * Outside the tree this is the empty Modifier, so modifier() changes nothing there.
 */
private val LocalRowModifier = compositionLocalOf<Modifier> { Modifier }

/** The modifier the tree gives the row it renders now: hovering the row sets its display options. */
@Composable
internal fun NoriaContext.modifier(): Modifier = LocalRowModifier.current

@Composable
fun NoriaContext.changesTreeOverlay(
  model: ChangesTreeModel,
  externalChanges: List<ChangedFileItem>,
  scrollState: StateCell<ScrollState>,
  testDataKeys: ChangesTreeTestDataKeys?,
  actions: List<Action>,
) {
  // The test tag is added only when test keys are given.
  val testTag = testDataKeys?.let { Modifier.record("testData", it.tree) } ?: Modifier
  scroll(ScrollDirection.VERTICAL, scrollState) {
    // The focus data hands on externalChanges under ChangedFilesDataKey, not the model's
    // selection.
    Column(Modifier.focusData { mapOf(ChangedFilesDataKey to externalChanges) }.then(testTag)) {
      // Focus is read once and given to every row.
      val focused = isFocused()
      CompositionLocalProvider(LocalContextMenuDispatch provides actions) {
        for (node in model.nodes) {
          // Hovering a row sets both of its node's flows to the same value.
          val hover = Modifier.then(HoverElement { node.opts.hover.value = it; node.opts.hoverSettled.value = it })
          CompositionLocalProvider(LocalRowModifier provides hover) {
            ChangedItem(node.path, TreeItemOpts(node in model.tree.selection, focused), node.item, node.opts)
          }
        }
      }
    }
  }
}

@Composable
fun RenderChangedItem(
  staticModifier: Modifier,
  staticContextMenuModifier: Modifier,
  treePath: TreePath,
  treeOpts: TreeItemOpts,
  preferredHeight: Dp,
  stableHovered: Boolean,
  hovered: Boolean,
  cellColors: ItemCellColors,
  item: ChangedItemViewModel,
  controlContent: @Composable () -> Unit,
) {
  // A hovered row gets the hover background unless it is the cursor row.
  val background = if (hovered && !treeOpts.isCursor) theme[ThemeKeys.ListItemBackgroundHovered] else cellColors.background
  // The modifiers chain in order: the static one, the static context menu, then the item's own
  // context menu.
  Row(staticModifier.then(staticContextMenuModifier).then(item.contextMenu).height(preferredHeight).background(background)) {
    FileAndStatus(item.item, showHint = stableHovered, opts = treeOpts, colors = cellColors)
    controlContent()
  }
}
