/*
 * Renders a diff interline as a read-only slice of the left editor and draws the gutter status
 * bars for diff lines. renderDiffInterline builds the slice's EditorData from the left editor with
 * adjusted settings and meta. It shares horizontal scrolling with the hosting editor through its
 * EditorHorizontalScrollState and passes everything to DiffInterlineContent. Hover is decided by
 * checking the HoveredStatusLine from meta against the right editor's paint range. The status-bar
 * helpers combine an animated width, a corner-rounding set and a top inset into a draw lambda that
 * ends in drawGitLineStatus.
 */
package fleet.diff.frontend

import andel.lines.LineBasedHeight
import andel.lines.slice
import andel.text.LineNumber
import andel.text.TextRange
import andel.text.intersectsStrict
import andel.text.line
import andel.text.lineRange

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection

import fleet.common.document.getDocumentFileEntity
import fleet.common.document.getMediaType
import fleet.compose.runtime.ComposeCell
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.frontend.ui.editor.dbEditorSettings
import fleet.frontend.ui.editor.editorData
import fleet.frontend.ui.editor.editorModel
import fleet.frontend.ui.editor.lineStatusWidth
import fleet.frontend.ui.editor.lineStatusWidthWithoutHover
import fleet.frontend.ui.editor.toEditorSettingsKey
import fleet.util.AtomicRef
import fleet.util.EnumSet
import fleet.util.openmap.BoundedOpenMap

import kotlin.math.roundToInt

import noria.ClosureContext
import noria.NoriaContext
import noria.memo
import noria.model.components.editor.RenderLineNumbers
import noria.state
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorHorizontalScrollState
import noria.ui.components.editor.EditorMinWidthKey
import noria.ui.components.editor.GutterLayout
import noria.ui.components.editor.HiddenCaretsKey
import noria.ui.components.editor.PaintCurrentLine
import noria.ui.core.LocalScrollPreserverAnchor

/**
 * Extra height above the interline's first line; topLineStatusInset stretches the first line's
 * status bar upward by this amount so the padding is covered too.
 */
val DiffInterlineTopPadding = LineBasedHeight(5L)

@Composable
fun NoriaContext.renderDiffInterline(interline: DiffInterline, meta: BoundedOpenMap<EditorData, Any?>) {
  val leftEditor = interline.leftEditor
  val pluginScope = LocalPluginScope.current
  val paintRange = interline.leftEditorPaintRange

  // The host meta must carry a horizontal scroll state, or this `!!` throws during composition.
  val editorScrollState = meta[EditorHorizontalScrollState]!!
  // Reads come from the host editor's scroll state, and writes are wrapped in
  // InterlineScrollStateUpdate and applied to that same state, so both views scroll together
  // horizontally.
  val interlineScrollState = state({ read(editorScrollState) }) { f -> editorScrollState.update(InterlineScrollStateUpdate(f)) }
  val gutterLayout = meta[GutterLayout]
  // Computed once by memo: the file's own settings, with line numbers forced on and breakpoints
  // and both suggestion prompts turned off.
  val leftEditorSettingsMap = memo {
    val leftEditorSettings = dbEditorSettings(leftEditor.document.getDocumentFileEntity()?.fileAddress, leftEditor.document.getMediaType())
    leftEditorSettings.assoc(EditorRenderingSettingsKeys.lineNumbers.toEditorSettingsKey(), RenderLineNumbers.On).assoc(EditorRenderingSettingsKeys.showBreakpoints.toEditorSettingsKey(), false).assoc(EditorRenderingSettingsKeys.showFileTemplatesSuggestion.toEditorSettingsKey(), false).assoc(EditorRenderingSettingsKeys.showChooseLanguageSuggestion.toEditorSettingsKey(), false)
  }

  // Built once by rememberCell, so later changes to paintRange or meta are not picked up unless
  // the cell is rebuilt.
  val editorData: ComposeCell<EditorData> = rememberCell {
    val rawEditorData = editorData(leftEditor, theme, leftEditorSettingsMap)
    // Only the lines in leftEditorPaintRange are laid out, so the interline shows just that part
    // of the left document.
    val editorDataSlice = rawEditorData.linesLayout.slice(paintRange.start, paintRange.end)
    rawEditorData.copy(
      markup = rawEditorData.markup,
      linesLayout = editorDataSlice,
      meta = rawEditorData.meta
        .assoc(HiddenCaretsKey, true)
        .assoc(PaintCurrentLine, false)
        .assoc(EditorHorizontalScrollState, interlineScrollState)
        .assoc(EditorMinWidthKey, meta[EditorMinWidthKey]!!).let {
          // The gutter layout is copied only when the host has one, so the slice keeps its gutter
          // aligned with the host editor.
          if (gutterLayout != null) {
            it.assoc(GutterLayout, gutterLayout)
          }
          else it
        }
    )
  }
  // The cursor is hidden because the slice is display-only.
  val editorModel = remember { editorModel(leftEditor, pluginScope, isCursorVisible = false) }
  val hoveredStatusLine = meta[HoveredStatusLine]
  val isHovered = interline.isLineInsideDiffRange(hoveredStatusLine)

  Row(
    modifier = Modifier.wrapContentHeight(Alignment.Bottom).fillMaxWidth()
  ) {
    // A new anchor is created each time this Row body runs and is provided to the content as its
    // scroll-preserver anchor.
    val scrollPreserverAnchor = AtomicRef<Any?>(null)
    CompositionLocalProvider(LocalScrollPreserverAnchor provides scrollPreserverAnchor) {
      DiffInterlineContent(
        editorData,
        editorModel,
        interline,
        paintRange,
        isHovered,
        hoveredStatusLine,
        pluginScope
      )(this)
    }
  }
}
fun DiffInterline.lastLineIndexInsideDiff(): LineNumber {
  val rightStartLine = rightEditor.document.text.view().run {
    lineAt(rightEditorPaintRange.start.toInt())
  }
  return if (isDeletion) rightStartLine + 1.line else rightStartLine
}

private fun DiffInterline.isLineInsideDiffRange(
  statusHoveredLine: State<Long?>?
):
  Boolean = rightEditor.document.text.view().run {
  // A hovered line that is null or at or past lineCount is ignored; otherwise it is converted to
  // that line's text range.
  val hoveredLine = statusHoveredLine?.let { hoveredLineState ->
    hoveredLineState.value?.takeIf { hoveredLine ->
      hoveredLine < lineCount
    }?.let { hoveredLine ->
      lineRange(hoveredLine.line)
    }
  }

  // For a deletion, hover counts only when the hovered line starts one offset past the paint
  // range's end. For other changes, the ranges must intersect strictly.
  hoveredLine != null && if (isDeletion) {
      rightEditorPaintRange.end + 1L == hoveredLine.start
  } else {
    rightEditorPaintRange.intersectsStrict(hoveredLine)
  }
}

@Composable
fun NoriaContext.getLineStatusColor(isDelete: Boolean, isHovered: Boolean): Color {
  val color = if (!isDelete) {
    if (isHovered) {
      theme[ThemeKeys.gitDiffBackgroundModified]
    }
    else {
      theme[ThemeKeys.gitDiffBackgroundModifiedInactive]
    }
  }
  else {
    if (isHovered) {
      theme[ThemeKeys.gitDiffBackgroundDeleted]
    }
    else {
      theme[ThemeKeys.gitDiffBackgroundDeletedInactive]
    }
  }
  return color
}

@Composable
internal fun NoriaContext.fullLineStatusRect(
  visibleLine: GutterExtender.VisibleLine,
  gutterDiffLine: GutterDiffLineStatus,
  isHovered: Boolean,
  color: Color,
): Pair<DpOffset, DrawScope.() -> Unit> {
  val totalHeight = visibleLine.metrics.totalHeight
  val width by animateLineStatusWidth(isHovered)
  val roundingStyle = roundingStyleFor(gutterDiffLine)

  // Negative only for a first line, so the bar is shifted up and made taller.
  val topInsetPx = LocalDensity.current.topLineStatusInset(
    visibleLine, gutterDiffLine, DiffInterlineTopPadding
  )
  // With a 20px line and a -10px inset, the bar is drawn 30px tall starting 10px above the line.
  return Pair(DpOffset.Zero) {
    val totalWidthPx = width.toPx()
    val totalHeightPx = totalHeight.toPx()
    drawGitLineStatus(
      roundingStyle,
      color,
      Size(totalWidthPx, totalHeightPx - topInsetPx),
      Offset(0f, topInsetPx)
    )
  }
}

@Composable
private fun NoriaContext.animateLineStatusWidth(isHovered: Boolean): State<Dp> = animateDpAsState(
  when (true) {
    isHovered -> lineStatusWidth
    else -> lineStatusWidthWithoutHover
  },
  animationSpec = tween(50),
)

// The first line's status bar is moved up to also cover the interline top padding.
private fun Density.topLineStatusInset(
  line: GutterExtender.VisibleLine,
  status: GutterDiffLineStatus,
  height: LineBasedHeight,
) = if (status.isFirstLine) {
  -height.toHeight(line.height.toPx())
    .roundToInt().toFloat()
}

else 0f

/**
 * Only bottom corners are ever rounded, and only for a run's last line, including a run that is a
 * single line. Every other case gets no rounding.
 */
private fun roundingStyleFor(status: GutterDiffLineStatus): EnumSet<LineStatusRounding> =
  when {
    status.isFirstLine && status.isLastLine ->
      if (status.type == GutterDiffLineType.DELETED) {
        EnumSet.of(LineStatusRounding.Bottom)
      }
      else {
        EnumSet.of(LineStatusRounding.Bottom)
      }

    status.isFirstLine -> if (status.type == GutterDiffLineType.DELETED) {
      EnumSet.noneOf()
    }
    else {
      EnumSet.noneOf()
    }

    status.isLastLine -> EnumSet.of(LineStatusRounding.Bottom)
    else -> EnumSet.noneOf()
  }


private fun DrawScope.drawGitLineStatus(
  rounding: EnumSet<LineStatusRounding>,
  color: Color,
  size: Size,
  topLeft: Offset = Offset.Zero,
) {
  // A radius of half the width gives the rounded ends a semicircular shape.
  val cornerRadius = size.width / 2f
  val topStart = if (LineStatusRounding.Top in rounding) cornerRadius else 0f
  val topEnd = if (LineStatusRounding.Top in rounding) cornerRadius else 0f
  val bottomStart = if (LineStatusRounding.Bottom in rounding) cornerRadius else 0f
  val bottomEnd = if (LineStatusRounding.Bottom in rounding) cornerRadius else 0f
  // The outline is built at the origin in left-to-right direction and then moved to topLeft with
  // translate.
  val rRect = RoundedCornerShape(
    topStart = topStart,
    topEnd = topEnd,
    bottomEnd = bottomEnd,
    bottomStart = bottomStart
  ).createOutline(
    size, LayoutDirection.Ltr, this
  )
  translate(
    topLeft.x, topLeft.y
  ) {
    drawOutline(rRect, color)
  }
}
