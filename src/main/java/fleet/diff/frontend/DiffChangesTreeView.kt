/*
 * Renders a diff's changed-files tree in Compose. The tree view puts the tree in an overlay host
 * and overlays a vertical scrollbar, and both use the model's scroll state. The row composables
 * draw each changed item inside a path tooltip, with optional status and file icons. A separate
 * composable shows a file's former location as struck-through text. The relativize helper builds
 * that shortened location from the current and former addresses.
 */
package fleet.diff.frontend

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.relativePath
import fleet.common.fs.separator
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.overlay.OverlayHost
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.frontend.VcsStatus
import fleet.frontend.statusIcon
import fleet.frontend.ui.PathPresentationOptions
import fleet.frontend.ui.withPathTooltip

import noria.NoriaContext
import noria.model.Action
import noria.model.components.TreePath
import noria.ui.components.tree.TreeHostKey
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.onTreeSelectionChange
import noria.ui.core.boundary

@Composable
fun NoriaContext.changesTreeView(
  model: ChangesTreeModel,
  actions: List<Action>,
  modifier: Modifier = Modifier,
  testDataKeys: ChangesTreeTestDataKeys? = null,
) {
  // Shadows the parameter so that the focus group and clipping apply to the outer box.
  val modifier = modifier
    .focusGroup()
    .clipToBounds()

  Box(modifier, propagateMinConstraints = true) {
    val selection = onTreeSelectionChange(model.tree)
    // Only selected changed-file items reach the overlay as external changes, and removed files
    // are left out.
    val externalChanges = selection.mapNotNull { it.item as? ChangedFileItem }
      .filterNot { it.status == VcsStatus.Removed }

    // The overlay and the scrollbar adapter share this one scroll state, so the scrollbar thumb
    // follows the tree's scrolling.
    val scrollState = model.scrollState
    OverlayHost(key = TreeHostKey) {
      changesTreeOverlay(
        model = model,
        externalChanges = externalChanges,
        scrollState = scrollState,
        testDataKeys = testDataKeys,
        actions = actions,
      )
    }

    // With matchParentSize, the scrollbar layer takes the outer box's size without changing how
    // that box is measured.
    val contentBoxModifier = Modifier.matchParentSize()
    Box(contentBoxModifier, propagateMinConstraints = true) {
      val style = rememberVerticalScrollbarStyle().copy(
        thickness = Sizes.Scrollbar.getValue(),
        padding = Sizes.Scrollbar.getValue(),
        shape = RectangleShape,
      )
      VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = Modifier.fillMaxHeight().align(Alignment.CenterEnd).offset(y = (-3).dp),
        style = style,
        thumbVisibility = StableScrollbarThumbVisibilityProvider(),
      )
    }
  }
}

@Composable
fun NoriaContext.ChangedItem(
  treePath: TreePath,
  treeOpts: TreeItemOpts,
  item: ChangedItem,
  itemOpts: ChangedItemDisplayOpts,
  contextMenuModifier: Modifier = Modifier,
  controlContent: @Composable (preferredHeight: Dp, colors: ItemCellColors) -> Unit = { _, _ -> },
) {
  boundary {
    val preferredHeight = 24.dp
    val colors = itemCellColors(treeOpts)
    withPathTooltip(
      fileAddress = item.fileAddress,
      workspaceRoot = item.workspaceRoot,
      presentation = PathPresentationOptions.UserHomeRelative,
    ) {
      val details = LocalContextMenuDispatch.current
      val hovered by itemOpts.hover.collectAsState()
      // The settled hover value wins when it is non-null; otherwise the live hover flag is used.
      val stableHovered = itemOpts.hoverSettled.collectAsState().value ?: hovered
      RenderChangedItem(
        staticModifier = modifier(),
        staticContextMenuModifier = contextMenuModifier,
        treePath = treePath,
        treeOpts = treeOpts,
        preferredHeight = preferredHeight,
        stableHovered = stableHovered,
        hovered = hovered,
        cellColors = colors,
        item = item.getViewModel(details),
        controlContent = {
          controlContent(preferredHeight, colors)
        },
      )
    }
  }
}

@Composable
internal fun RowScope.FileAndStatus(
  item: ChangedItem,
  showHint: Boolean,
  opts: TreeItemOpts,
  colors: ItemCellColors,
) {
  // Both icons are optional, and each spacer is added only with its icon, so a missing icon leaves
  // no gap.
  item.status.statusIcon()?.let { key ->
    Icon(key)
    Spacer(Modifier.width(4.dp))
  }
  item.icon?.let { key ->
    Icon(key)
    Spacer(Modifier.width(4.dp))
  }
  with(item) {
    render(showVcsStatus = showHint, itemCellColors = colors, opts = opts)
  }
}

@Composable
fun RowScope.MovedFileAddress(
  address: FileAddress,
  oldAddress: FileAddress,
  workspaceRoot: FileAddress?,
  color: Color,
) {
  // Both addresses must have a parent, because a null parent fails these non-null assertions.
  val parent = address.parent()!!
  val oldParent = oldAddress.parent()!!
  // For a rename within one directory, such as a/c.txt becoming a/b.txt, the label is just
  // "(c.txt)".
  val path = if (parent == oldParent) {
    listOf(oldAddress.name)
  } else {
    val path = address.relativize(oldAddress)
    // If relativePath returns null, the label falls back to the computed relative segments.
    if (path.size >= 7 && workspaceRoot != null) {
      // If the path can be relative to the workspace and has at least 7 parts, don't try going
      // through any parent directories and just use the path relative to the workspace root.
      oldAddress.relativePath(workspaceRoot) ?: path
    }
    else {
      path
    }
  }
  withPathTooltip(oldAddress, workspaceRoot, PathPresentationOptions.UserHomeRelative) {
    // The segments are joined with the address's own separator, wrapped in parentheses, struck
    // through and trimmed in the middle.
    UiText(
      text = "(${path.joinToString(address.separator)})",
      color = color,
      style = TextStyleKeys.default,
      decoration = NoriaTextDecoration(position = NoriaTextDecoration.Position.THROUGH),
      trim = Trim.Middle
    )
  }
}

/**
 * Computes the relative path segments to go from 'this' to [other].
 * This function does not require either argument to be an ancestor of the other.
 */
fun FileAddress.relativize(other: FileAddress): List<String> {
  // Only directory components are compared, because dropLast(1) removes the file name. The indices
  // mark the end of the shared prefix, and -1 means nothing matched.
  val ancestors = this.path.components.dropLast(1)
  val otherParts = other.path.components.dropLast(1)
  var myIndex = -1
  var otherIndex = -1
  while (true) {
    val myNextIndex = myIndex + 1
    if (myNextIndex >= ancestors.size) {
      break
    }
    val otherNextIndex = otherIndex + 1
    if (otherNextIndex >= otherParts.size) {
      break
    }
    if (ancestors[myNextIndex] != otherParts[otherNextIndex]) {
      break
    }
    myIndex++
    otherIndex++
  }
  val result = ArrayList<String>()
  // Adds one ".." for each directory of this address below the shared prefix, then the other
  // address's remaining directories, then its name. Example: with this = a/b/x.kt and other =
  // a/c/y.kt, only "a" matches, so myIndex is 0, one ".." is added, then "c", then "y.kt", giving
  // ["..", "c", "y.kt"].
  repeat(ancestors.size - (myIndex + 1)) {
    result.add("..")
  }
  result.addAll(otherParts.subList(otherIndex + 1, otherParts.size))
  result.add(other.path.name)
  return result
}
