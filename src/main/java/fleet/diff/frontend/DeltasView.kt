/*
 * Renders a scrollable list of change deltas, each drawn as a plaque header followed by an
 * optional body. DeltasView turns a DeltasViewModel into a list model whose items come from
 * DeltasListItemProvider, registers a scroll callback, and shows everything in a listView.
 * deltaView draws one item and writes the cursor item's path into a focus cell shared by all
 * items. FileWithIcon and FilePath show a file name with its parent path and, for renamed or moved
 * files, the old location struck through. deltaViewLocation maps a delta and the current editor to
 * a caret location in the working-copy editor, translating line numbers across texts when needed.
 */
package fleet.diff.frontend

import andel.text.charSequence
import andel.text.textLineAtOffset

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.intellij.util.diff.Diff

import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.relativePath
import fleet.common.document.EditorEntity
import fleet.common.fs.separator
import fleet.compose.foundation.contextActions
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.text.TextMatching
import fleet.compose.theme.theme
import fleet.frontend.FeatureFlags
import fleet.frontend.editor.multiCaret
import fleet.frontend.fsd.fileIcon
import fleet.frontend.maybeStatusColor
import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.currentLocation
import fleet.frontend.navigation.editorViewTypeId
import fleet.navigation.common.api.ViewLocation

import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.model.CommonTrigger
import noria.model.ThemeKey
import noria.model.buildAction
import noria.set
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListViewLayoutStrategy
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.core.boundary

/**
 * DeltasView passes optimizedForManyExpandedItems to the scroll callback at or above this count:
 * 100 expanded deltas turn it on, 99 do not, unless the feature flag is set.
 */
private const val EXPANDED_ITEM_COUNT_OPTIMIZATION_THRESHOLD = 100

internal val PlaqueHeight = 40.dp

/**
 * Used both for the plaque's rounded shape and for the rounded cut-out drawn by
 * drawTopIslandBelow.
 */
internal val IslandCornerRadius = 4.dp

/**
 * A deltas view for [Delta] instances using the [PatchEntry] framework
 */
@Composable
fun <D : Delta> NoriaContext.DeltasView(
  model: DeltasViewModel<D>,
  plaqueRenderer: @Composable NoriaContext.(D, DeltaPlaqueTextColors) -> Unit,
  patchEntryBuilder: @Composable NoriaContext.(D) -> PatchEntry?,
) {
  // Delegates to the deltaRenderer overload, so this variant differs only in building each delta's
  // body from a PatchEntry.
  DeltasView(
    model = model,
    plaqueRenderer = plaqueRenderer,
    deltaRenderer =
      makePatchEntryDeltaRenderer(
        patchEntryBuilder = patchEntryBuilder,
      )
  )
}


/**
 * A delta view renderer that can be used to provide custom UI for [Delta] instances.
 */
@Composable
fun <D : Delta> makePatchEntryDeltaRenderer(
  patchEntryBuilder: @Composable NoriaContext.(D) -> PatchEntry?,
): @Composable NoriaContext.(D, focusCell: StateCell<DeltasViewFocusState?>, Dp) -> Unit {
  // Called once per list item with the delta, the shared focus cell and the plaque height.
  return { delta, focus, deltaPlaqueHeight ->
    val patchEntry = memo(PatchEntryMemoLambda(patchEntryBuilder as NoriaContext.(Delta) -> PatchEntry?, delta))

    if (patchEntry != null) {
      Column(modifier = Modifier.fillMaxWidth()) {
        // The island gets the plaque height and the surface background from the island kit entry's
        // theme.
        IslandWithTopSpace(
          plaqueHeight = deltaPlaqueHeight,
          spaceBackground =
            component<IslandkitEntry<Modifier.Companion>>().theme[ThemeKeys.surfaceBackground],
        ) {
          UnborderedIsland {
            TextCell {
              // The divider is rendered before the content inside the same TextCell; only the
              // content receives the focus cell.
              patchEntry.renderDivider(this)
              patchEntry.renderContent(this, focus)
            }
          }
        }
        // Expanded content sits in the Column below the island, not inside it.
        patchEntry.renderExpandedContent(this)
      }
    }
    else {
      // Delayed wraps the placeholder card shown while no PatchEntry is available.
      Delayed {
        IslandKitSkeletonCard(
          title = null,
          modifier = Modifier.padding(horizontal = 6.dp),
        )
      }
    }
  }
}


@Composable
fun <D : Delta> NoriaContext.DeltasView(
  model: DeltasViewModel<D>,
  plaqueRenderer: @Composable NoriaContext.(D, DeltaPlaqueTextColors) -> Unit,
  deltaRenderer: @Composable NoriaContext.(D, focusCell: StateCell<DeltasViewFocusState?>, Dp) -> Unit,
) {
  // True when the expanded count reaches the threshold or the expand-by-default flag is on; for
  // example, 120 expanded deltas give true.
  val expandedItemOptimization =
    model.state.getExpandedCount() >= EXPANDED_ITEM_COUNT_OPTIMIZATION_THRESHOLD || FeatureFlags.expandGitDiffByDefault

  // The renderers are cast to the non-generic DeltaPlaqueRenderer and DeltaRenderer types so the
  // provider can hold them for any D; the item count always equals model.items.size.
  val listModel = listModel(itemCount = model.items.size,
                            listState = model.state.listState(),
                            listOptions = ListViewOptions(overscroll = ListViewOptions.Overscroll.Full,
                                                          plaqueUnsticking = true,
                                                          layoutStrategy = ListViewLayoutStrategy.EagerHeightKeyApproximation(true),
                                                          itemSpacing = defaultListItemSpacing()),
                            content = DeltasListItemProvider(model, plaqueRenderer as DeltaPlaqueRenderer, deltaRenderer as DeltaRenderer))

  // The callback gets the model, the list model just built, and the optimization flag.
  rememberCell(DeltasViewScrollCallback(
    model = model,
    listModel = listModel,
    optimizedForManyExpandedItems = expandedItemOptimization
  ))

  // Scroll position comes from the model state, so it follows that state rather than this call.
  listView(model = listModel,
           modifier = Modifier.background(theme[ThemeKeys.islandBackground]),
           listState = model.state.scrollState(),
           skeleton = true)
}

@Composable
fun RowScope.FileWithIcon(
  delta: Delta,
  workspaceRoot: FileAddress? = null,
  colors: DeltaPlaqueTextColors,
) {
  val address = delta.path
  // An old address is passed only when newPath is non-null and differs from oldPath; the name uses
  // the VCS status color, falling back to primaryText.
  FileWithIcon(address,
               oldAddress = delta.oldPath.takeIf { delta.newPath != null && delta.newPath != delta.oldPath },
               workspaceRoot = workspaceRoot,
               nameColor = delta.vcsStatus.maybeStatusColor()?.let { theme[it] }
                             ?: colors.primaryText, pathColor = colors.secondaryText,
               oldAddressColor = colors.primaryText)
}

@Composable
fun RowScope.FileWithIcon(
  address: FileAddress,
  oldAddress: FileAddress? = null,
  workspaceRoot: FileAddress? = null,
  nameColor: Color,
  pathColor: Color,
  oldAddressColor: Color? = null,
  renderParent: Boolean = true,
  namePrefix: String = "",
  nameSuffix: String = "",
  matcher: TextMatching.Matcher? = null,
) {
  // The icon is chosen from the current address, not the old one.
  Icon(fileIcon(address))
  FilePath(
    address,
    oldAddress,
    workspaceRoot,
    nameColor,
    pathColor,
    oldAddressColor,
    renderParent,
    namePrefix,
    nameSuffix,
    matcher,
  )
}

@Composable
fun RowScope.FilePath(
  address: FileAddress,
  oldAddress: FileAddress? = null,
  workspaceRoot: FileAddress? = null,
  nameColor: Color,
  pathColor: Color,
  oldAddressColor: Color? = null,
  renderParent: Boolean = true,
  namePrefix: String = "",
  nameSuffix: String = "",
  matcher: TextMatching.Matcher? = null,
) {
  // Prefix and suffix are joined to the name before matching, so matcher highlights can cover them
  // too.
  UiText(buildStringWithMatcher(
    namePrefix + address.name + nameSuffix,
    matcher,
    color = nameColor
  ), nameColor, TextStyleKeys.Default, NoriaParagraphStyle.oneLine)
  // The non-null assertion makes an address without a parent throw here.
  val parent = address.parent()!!
  val oldParent = oldAddress?.parent()
  // Equal parents mean a rename in place: the old name is shown struck through before the parent.
  // A null oldAddress never takes this branch, because parent is non-null.
  if (parent == oldParent) {
    MovedPath(listOf(oldAddress.name), address.separator, color = oldAddressColor?: nameColor)
    if (renderParent) {
      FlexiblePath(parent, relativeTo = workspaceRoot, color = pathColor)
    }
  } else if (oldParent != null) {
    // Different parents mean a move: the new parent is shown first, then the old location,
    // relativized against the new address.
    if (renderParent) FlexiblePath(parent, relativeTo = workspaceRoot, color = pathColor)
    val relativeOldPath = address.relativize(oldAddress)
    // Long relative paths are shown relative to the workspace root instead
    val relativeRoot = if (relativeOldPath.size >= 7 && workspaceRoot != null) {
      // An old address outside the workspace root keeps the relative path.
      oldAddress.relativePath(workspaceRoot) ?: relativeOldPath
    } else relativeOldPath
    MovedPath(relativeRoot, address.separator, color = oldAddressColor?: pathColor)
  } else if (renderParent) {
    FlexiblePath(parent, relativeTo = workspaceRoot, color = pathColor)
  }
}

@Composable
private fun RowScope.FlexiblePath(address: FileAddress, relativeTo: FileAddress? = null, color: Color) {
  // With relativeTo, the root is dropped and the non-null assertion requires that a relative path
  // exists; otherwise the absolute root is prefixed to the components.
  val (root, pathComponents) = if (relativeTo != null)
    null to (address.relativePath(relativeTo)!!)
  else
    address.path.root to address.path.components
  // A weight of 1f with fill = false lets the path shrink and be trimmed in the middle when the
  // row is narrow.
  UiText(
    text = (root?.toString() ?: "") + pathComponents.joinToString(address.separator),
    color = color,
    TextStyleKeys.Default,
    trim = Trim.Middle,
    modifier = Modifier.weight(1f, fill = false)
  )
}


@Composable
private fun RowScope.MovedPath(components: List<String>, separator: String, color: Color) {
  // The old location is wrapped in parentheses and struck through.
  UiText("(" + components.joinToString(separator) + ")",
         color,
         TextStyleKeys.Default,
         decoration = NoriaTextDecoration(position = NoriaTextDecoration.Position.THROUGH),
         trim = Trim.Middle)
}

/**
 * The theme color is composited over the island background, so translucent status colors blend
 * with the island tone. Padding comes after background, so the fill covers the padded area.
 */
@Composable
fun NoriaContext.DeltaPlaqueModifier(color: ThemeKey<Color>): Modifier =
  Modifier.height(PlaqueHeight)
    .background(color = (theme[color]).compositeOver(
                  theme[ThemeKeys.islandBackground]),
                shape = RoundedCornerShape(IslandCornerRadius))
    .padding(8.dp)
    .fillMaxWidth()

@Composable
internal fun NoriaContext.DeltaActionsModifier(isCursor: Boolean, expanded: Boolean, delta: Delta,
                                              toggleExpanded: ClosureContext.() -> Unit): Modifier =
  if (isCursor) {
    Modifier.contextActions(deltaNavigateAction(delta)).contextActions(
      buildAction(
        DiffActionIds.ToggleChunk.id,
        "Toggle Chunk",
      ) {
        shortcut(CommonTrigger.Toggle)
        shortcut(CommonTrigger.Confirm)
        dynamic {
          // The callback is built with the expanded value captured at composition and runs in the
          // dynamic block's context.
          DeltaActionsModifierExpandCallback(expanded, toggleExpanded, this@DeltaActionsModifier)(this)
        }
      }
    )
  } else {
    Modifier
  }

@Composable
internal fun <D : Delta> NoriaContext.deltaView(
  delta: D,
  expanded: Boolean,
  deltaFocusedElement: StateCell<DeltasViewFocusState?>,
  plaqueRenderer: @Composable NoriaContext.(D, DeltaPlaqueTextColors) -> Unit,
  deltaRenderer: @Composable NoriaContext.(D, StateCell<DeltasViewFocusState?>, Dp) -> Unit,
  listItemOpts: ListItemOpts,
  toggleExpanded: ClosureContext.() -> Unit,
) {
  val focused = listItemOpts.isFocused()
  val isCursor = listItemOpts.isCursor()
  boundary {
    // Runs before the Box so the focus cell follows the cursor item.
    subscribeToDeltaListItemCursor(deltaFocusedElement, delta, isCursor)
    Box(
      modifier = Modifier.padding(horizontal = 6.dp),
      propagateMinConstraints = true,
      content = DeltaViewBoxLambda(delta = delta,
                                 isCursor = isCursor,
                                 expanded = expanded,
                                 toggleExpanded = toggleExpanded,
                                 isFocused = focused,
                                 plaqueRenderer = plaqueRenderer as DeltaPlaqueRenderer,
                                 deltaRenderer = deltaRenderer as DeltaRenderer,
                                 deltaFocusedElement = deltaFocusedElement)
    )
  }
}

@Composable
private fun NoriaContext.subscribeToDeltaListItemCursor(
  focusCell: StateCell<DeltasViewFocusState?>,
  delta: Delta,
  isCursor: Boolean,
) {
  // Keyed on isCursor, so it relaunches when that changes. It only writes when the item becomes
  // the cursor, preferring newPath over oldPath, and writes nothing if both are null.
  LaunchedBackgroundEffect(isCursor) {
    if (isCursor) {
      delta.newPath?.also {
        set(focusCell, DeltasViewFocusState.Delta(it))
      } ?: delta.oldPath?.also {
        set(focusCell, DeltasViewFocusState.Delta(it))
      }
    }
  }
}

suspend fun deltaViewLocation(
  delta: Delta,
  currentEditor: EditorEntity?,
): ViewLocation<*>? {
  // Without a loadable working-copy editor there is no location.
  val workingCopyEditor = loadWorkingCopyEditor(delta.path) ?: return null
  // When the current editor already shows the working-copy document, its own location is reused
  // unchanged.
  val location = if (workingCopyEditor.document == currentEditor?.document) {
    currentLocation(currentEditor)
  }
  else {
    // Otherwise the current editor's text and primary caret line are captured; with no editor, the
    // delta's default location is used.
    val deltaLocation = if (currentEditor != null) {
      val text = currentEditor.document.text
      val line = text.view().textLineAtOffset(
        currentEditor.multiCaret.primaryCaret.offset.toInt()).lineNumber.toInt()
      DeltaLocation.TextAndLine(text, line)
    }
    else {
      delta.defaultNavigateLocation()
    }

    val workingCopyLocation = currentLocation(workingCopyEditor)
    // WorkingCopy offsets are used as they are. TextAndLine lines are mapped from the captured
    // text to the working-copy text by Diff.translateLine. Any other kind keeps the working-copy
    // editor's current location.
    when (deltaLocation) {
      is DeltaLocation.WorkingCopy -> {
        workingCopyLocation.copy(
          positions = listOf(NavigationCaretPosition.Offset(deltaLocation.offset)))
      }
      is DeltaLocation.TextAndLine -> {
        val translatedLine = Diff.translateLine(
          deltaLocation.text.view().charSequence(),
          workingCopyEditor.document.text.view().charSequence(),
          deltaLocation.line,
          true
        )
        workingCopyLocation.copy(
          positions = listOf(NavigationCaretPosition.LineColumn(translatedLine))
        )
      }
      else -> workingCopyLocation
    }
  }

  // A null location stays null; otherwise it is wrapped with the editor view type.
  return location?.let { ViewLocation(editorViewTypeId, it) }
}

/**
 * Fills the area below the node, [height] tall plus the corner radius, with [color],
 * leaving out the rounded top edge of the island that starts there.
 */
internal fun Modifier.drawTopIslandBelow(height: Dp, color: Color) = drawBehind {
  // Worked example: with a node 40px tall, a height of 10px and a radius of 4px, the fill covers y
  // 40 to 54. The rounded strip covers y 50 to 54, so subtracting it leaves only the corner areas
  // outside its rounded top edge colored in that band.
  val fillTopLeft = Offset(0f, size.height)
  val fillSize = Size(size.width, height.toPx() + IslandCornerRadius.toPx())
  val islandPath = Path().apply {
    addRoundRect(RoundRect(rect = Rect(
      left = 0f,
      top = size.height + height.toPx(),
      right = size.width,
      bottom = size.height + height.toPx() + IslandCornerRadius.toPx(),
    ), topLeft = CornerRadius(IslandCornerRadius.toPx()), topRight = CornerRadius(IslandCornerRadius.toPx())))
  }

  val path = Path().apply {
    addRect(rect = Rect(fillTopLeft, fillSize))
    // Difference removes the island's rounded top from the fill rectangle, so the island's own
    // background shows through its curve.
    op(this, islandPath, PathOperation.Difference)
  }
  drawPath(path, color = color)
}
