/*
 * Renders one patch entry of a diff. patchEntryView picks a view by entry kind: a message, a
 * single tinted editor, or a two-pane split. Each of these may sit under a line-ending header.
 * diffSideEditorView adapts each editor's EditorData to the current scroll state, focus, shared
 * interline host and padding, then hands it to a caller-supplied renderer. It also reports focus
 * into an optional shared cell. registerDiffExtensionsForEditor maps the diff's interline and
 * postline markup types to their renderers.
 */
package fleet.diff.frontend

import andel.text.LineEnding
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.focusData
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.checkbox.CheckboxDefaults
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.overlay.OverlayHost
import fleet.frontend.VcsStatus
import fleet.frontend.interlineRenderer
import fleet.frontend.postlineRenderer
import fleet.frontend.ui.components.confirmationProtectedFocusable
import fleet.frontend.ui.editor.EditorEntityKey
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.model.getEditorScheme
import noria.set
import noria.state
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel
import noria.ui.components.editor.GutterSide
import noria.ui.components.editor.InterlineHostKey
import noria.ui.components.editor.createInterlineHostId
import noria.ui.components.split.SplitConstraints
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitState
import noria.ui.components.split.SplitView
import noria.ui.components.split.SplitViewOptions
import noria.ui.components.split.toolSplitViewOptions
import noria.ui.core.ScrollState
import noria.ui.core.boundary
import noria.ui.core.focusState

/**
 * Builds three scroll states for three-pane layouts, each registered as a follower of the other
 * two, so the links run in every direction.
 */
@Composable
fun NoriaContext.splitScollState3(): Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState> {
  val scrollState1 = SplitPartScrollState(state { ScrollState() })
  val scrollState2 = SplitPartScrollState(state { ScrollState() })
  val scrollState3 = SplitPartScrollState(state { ScrollState() })
  scrollState1.addFollowers(scrollState2, scrollState3)
  scrollState2.addFollowers(scrollState1, scrollState3)
  scrollState3.addFollowers(scrollState1, scrollState2)
  return Triple(scrollState1, scrollState2, scrollState3)
}

/**
 * Two-pane counterpart used by diffView: left and right are registered as followers of each other.
 */
@Composable
private fun NoriaContext.splitScrollState(): Pair<SplitPartScrollState, SplitPartScrollState> {
  val left = SplitPartScrollState(state { ScrollState() })
  val right = SplitPartScrollState(state { ScrollState() })
  left.addFollowers(right)
  right.addFollowers(left)
  return left to right
}

@Composable
private fun NoriaContext.notRenderableEntryView(wgap: Dp) {
  Row {
    // The wgap-wide spacer lines the message up with header text, which is indented by the same
    // gap.
    Spacer(Modifier.size(wgap, 10.dp))
    UiText("Diff is not renderable", style = TextStyleKeys.code)
  }
}

@Composable
private fun NoriaContext.identicalEntryView(entry: PatchEntry.Identical, wgap: Dp) {
  patchEntryHeaderView(entry.leftLineEnding, entry.rightLineEnding, wgap)
  Row {
    Spacer(Modifier.size(wgap, 10.dp))
    UiText("Content is identical", style = TextStyleKeys.code)
  }
}

@Composable
private fun NoriaContext.oneSidePatchEntryView(entry: PatchEntry.OneSide, wgap: Dp) {
  patchEntryHeaderView(null, entry.editor.lineEnding, wgap)
  val status = entry.status
  // Only Added and Removed get a diff tint; any other status falls back to the scheme's
  // transparent attributes.
  val attrs = when (status) {
    VcsStatus.Added -> getEditorScheme().diffAdded
    VcsStatus.Removed -> getEditorScheme().diffDeleted
    else -> getEditorScheme().transparent
  }
  val modifier = run {
    val color = getTheme().textAttrs(attrs).backgroundColor
    // The theme may define no background for these attributes, in which case no background
    // modifier is applied.
    if(color == null) Modifier
    else Modifier.background(color)
  }
  // A one-sided entry is a single editor drawn on the left gutter side, with its own scroll state
  // and no followers.
  diffSideEditorView(entry.editor, GutterSide.Left, state(::oneSidePatchEntryViewInitialState), modifier, editorRenderer = ::oneSidePatchEntryViewRenderer)
}

@Composable
private fun NoriaContext.diffEntryView(entry: PatchEntry.Diff, focusedElement: StateCell<DeltasViewFocusState?>?, wgap: Dp) {
  patchEntryHeaderView(entry.left.lineEnding, entry.right.lineEnding, wgap)
  // focusedElement is forwarded so that focusing either side can be reported to the same cell.
  diffView(entry.left, entry.right, focusedElement, editorRenderer = ::diffEntryViewRenderer)
}

/**
 * The caller's start padding gets 2.dp added, so the default gives 2.dp and 6.dp gives 8.dp. A
 * zero divider diameter leaves no visible divider between panes.
 */
@Composable
fun NoriaContext.DiffSplitViewOptions(startPadding: Dp = 0.dp): SplitViewOptions =
  toolSplitViewOptions(SplitDirection.HORIZONTAL).copy(
    startPadding = startPadding + 2.dp,
    endPadding = 2.dp,
    dividerDiameter = 0.dp
  )

@Composable
fun NoriaContext.diffView(
  left: DiffSideEditor,
  right: DiffSideEditor,
  focusedElement: StateCell<DeltasViewFocusState?>? = null,
  sidePadding: Dp = 6.dp,
  splitState: StateCell<SplitState>? = null,
  editorRenderer: NoriaContext.(State<EditorData>, EditorModel, GutterSide, GutterExtenderProvider?) -> Unit
) {
  val (leftScrollState, rightScrollState) = splitScrollState()
  // One host id is shared by both sides, so interlines and postlines from either editor are drawn
  // into the same overlay, clipped to its bounds.
  val interlineHostId = createInterlineHostId()
  val interlineHostKey = InterlineHostKey(interlineHostId)
  OverlayHost(interlineHostKey, Modifier.clipToBounds()) {
    SplitView(
      splitState ?: state { SplitState.Proportional(0.5f) },
      leftScrollState, rightScrollState,
      SplitConstraints(),
      DiffSplitViewOptions(),
      Modifier,
      left = {
        diffSideEditorView(left, GutterSide.Left, leftScrollState, focusedElement = focusedElement, interlineHostKey = interlineHostKey, leftPadding = sidePadding, editorRenderer = editorRenderer)
      },
      right = {
        diffSideEditorView(right, GutterSide.Right, rightScrollState, focusedElement = focusedElement, interlineHostKey = interlineHostKey, rightPadding = sidePadding, editorRenderer = editorRenderer)
      }
    )
  }
}

@Composable
fun NoriaContext.diffSideEditorView(
  editor: DiffSideEditor,
  gutterSide: GutterSide,
  scrollState: StateCell<ScrollState>,
  modifier: Modifier = Modifier,
  focusedElement: StateCell<DeltasViewFocusState?>? = null,
  interlineHostKey: InterlineHostKey? = null,
  leftPadding: Dp? = null,
  rightPadding: Dp? = null,
  editorRenderer: NoriaContext.(State<EditorData>, EditorModel, GutterSide, GutterExtenderProvider?) -> Unit
) {
  // Everything below lives inside a focusable wrapper labelled "Diff" with 6.dp rounded corners.
  confirmationProtectedFocusable("Diff", RoundedCornerShape(6.dp)) {
    // The entity exists only when the editor metadata carries EditorEntityKey; without it there is
    // no focus reporting and no focus data.
    val editorEntity = editor.data.meta[EditorEntityKey]
    if (editorEntity != null) {
      subscribeToEditorFocus(focusedElement, editorEntity)
    }

    // the current line is only painted while the editor has focus
    val isFocused = read(focusState())

    // The cell is rebuilt when any listed key changes, including focus, so hiding the current line
    // tracks focus changes.
    val editorDataCell = rememberCell(editor, scrollState, isFocused, interlineHostKey, leftPadding, rightPadding) {
      var editorData = editor.data

      editorData = editorData.copy(scrollState = scrollState.value)

      // When painting is enabled but the editor is unfocused, the current line is kept with alpha
      // 0, so it is invisible.
      if (editorData.paintCurrentLine && !isFocused) {
        editorData = editorData.withoutCurrentLine(alphaWhenNoFocus = 0f)
      }

      // Interline and postline content both point at the same overlay host key; without a key, the
      // editor keeps its own ids.
      if (interlineHostKey != null) {
        editorData = editorData.copy(interlineHostId = interlineHostKey.value)
        editorData = editorData.copy(postlineHostId = interlineHostKey.value)
      }

      // Null paddings are copied as null, so diffView pads only the outer edge: leftPadding on the
      // left pane, rightPadding on the right.
      editorData = editorData.copy(
        inset = editorData.inset.copy(
          leftPadding = leftPadding,
          rightPadding = rightPadding
        )
      )
      editorData
    }

    val contextModifier = modifier
      .contextActions(editor.contextActions)
      .let {
        // Focus data exposes the editor entity to consumers of focusData only when the entity is
        // known.
        if(editorEntity != null) {
          it.focusData { mapOf(EditorEntityKey to editorEntity.toValue()) }
        } else it
      }

    Box(contextModifier, propagateMinConstraints = true) {
      // The renderer gets the adjusted data cell but the model from the unmodified editor data,
      // and no gutter extender.
      editorRenderer(this, editorDataCell, editor.data.model, gutterSide, null)
    }
  }
}

@Composable
fun NoriaContext.patchEntryView(entry: PatchEntry, focusedElement: StateCell<DeltasViewFocusState?>? = null) {
  // Each entry renders inside its own boundary.
  boundary {
    // The text gap is the checkbox width plus 4.dp, so a 16.dp checkbox would give 20.dp.
    val wgap = CheckboxDefaults.size.width + 4.dp

    when (entry) {
      is PatchEntry.NotRenderable -> {
        notRenderableEntryView(wgap)
      }
      is PatchEntry.Identical -> {
        identicalEntryView(entry, wgap)
      }
      is PatchEntry.OneSide -> {
        oneSidePatchEntryView(entry, wgap)
      }
      is PatchEntry.Diff -> {
        diffEntryView(entry, focusedElement, wgap)
      }
    }
  }
}

@Composable
private fun NoriaContext.patchEntryHeaderView(leftLineEnding: LineEnding?, rightLineEnding: LineEnding?, textGap: Dp) {
  // The header appears only when both endings are known and differ. One-sided entries pass null on
  // the left, so they never get a header.
  if (leftLineEnding != null && rightLineEnding != null && leftLineEnding != rightLineEnding) {
    Spacer(Modifier.height(10.dp))

    Row {
      // The two labels split the row evenly: the left one is indented by the text gap, the right
      // one by 40.dp.
      Row(modifier = Modifier.weight(1f).padding(start = textGap)) {
        UiText(leftLineEnding.name, style = TextStyleKeys.code)
      }

      UiText(rightLineEnding.name, style = TextStyleKeys.code, modifier = Modifier.weight(1f).padding(start = 40.dp))
    }

    Spacer(Modifier.height(10.dp))
  }
}


@Composable
private fun NoriaContext.subscribeToEditorFocus(focusCell: StateCell<DeltasViewFocusState?>?, editor: EditorEntity) {
  // Without a focus cell there is nothing to report to.
  if(focusCell == null) return

  // Memoised so that the effect below restarts only when the focus value changes.
  val focused = memo {
    isFocused()
  }

  LaunchedBackgroundEffect(focused) {
    // Focus is written only when gained; losing focus leaves the cell pointing at the last focused
    // editor.
    if(focused) {
      set(focusCell, DeltasViewFocusState.Editor(editor))
    }
  }
}

/**
 * Each diff markup type is bound to the function that draws it: two interline types and three
 * postline types.
 */
fun ContributionScope.registerDiffExtensionsForEditor() {
  interlineRenderer<DiffInterline>(NoriaContext::renderDiffInterline)
  interlineRenderer<DiffFragmentInterline>(::diffFragmentInterlineRenderer)

  postlineRenderer<AddedLinesMarkupPostline>(::addedLinesPostlineRenderer)
  postlineRenderer<OursPostline>(::oursPostlineRenderer)
  postlineRenderer<TheirsPostline>(::theirsPostlineRenderer)
}
