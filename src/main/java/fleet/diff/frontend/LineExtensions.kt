/*
 * Renders what a diff adds to an editor: postlines below lines, gaps for zero-line fragments, and
 * the gutter line status of an interline. Each renderer emits a labelled child node. The
 * added-lines postline also deletes its diff modal entity when clicked. EditorGutterLineStatus
 * walks every line number from the first line to the last, builds one status child per line, takes
 * each child's drawing from fullLineStatusRect, and passes hover and click on to the caller's
 * callbacks.
 */
package fleet.diff.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ClickElement
import androidx.compose.ui.HoverElement
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import andel.lines.Line
import andel.lines.Postline
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.unit.dp
import fleet.common.document.DocumentEntity
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.editor.GutterExtender
import fleet.util.openmap.BoundedOpenMap
import noria.ClosureContext
import noria.NoriaContext
import noria.ui.components.editor.EditorData

open class ConflictPostLine(val document: DocumentEntity, val id: Long) : Postline

class TheirsPostline(document: DocumentEntity, id: Long) : ConflictPostLine(document, id)

enum class GutterDiffLineType { MODIFIED, DELETED }

enum class LineStatusRounding { Top, Bottom }

/**
 * Marks which end of a run of status lines a line sits at; a one-line run sets both flags.
 */
data class GutterDiffLineStatus(val isFirstLine: Boolean, val isLastLine: Boolean, val type: GutterDiffLineType)

/** The line of the hovered line status in an editor's gutter, when its host tracks it. */
object HoveredStatusLine : BoundedOpenMap.Key<EditorData, MutableState<Long?>>

/** Draws below added lines the bar that closes their change, leaving the text as it is. */
@Composable
fun addedLinesPostlineRenderer(context: NoriaContext, postline: AddedLinesMarkupPostline, meta: BoundedOpenMap<EditorData, Any?>) {
  val pluginScope = LocalPluginScope.current
  /**
   * The click deletes the postline's diff modal entity through the plugin scope's asynchronous
   * change, so the handler returns without waiting for the database.
   */
  context.child("postline", "added lines", Modifier.then(ClickElement { pluginScope.changeAsync { delete(postline.diffModalEntity) } }))
}

@Composable
fun oursPostlineRenderer(context: NoriaContext, postline: OursPostline, meta: BoundedOpenMap<EditorData, Any?>) {
  context.child("postline", "ours")
}

@Composable
fun theirsPostlineRenderer(context: NoriaContext, postline: TheirsPostline, meta: BoundedOpenMap<EditorData, Any?>) {
  context.child("postline", "theirs")
}

/** The gap a zero-line fragment leaves, in its colour, with the fragment's apply widget in its gutter. */
@Composable
fun diffFragmentInterlineRenderer(context: NoriaContext, interline: DiffFragmentInterline, meta: BoundedOpenMap<EditorData, Any?>) {
  // The label carries the gap's height in lines and its colour. The fragment's gutter content,
  // when present, renders inside the gap node.
  context.child("gap", "┄ ${interline.height.lines} lines  ‹${interline.color}›") { interline.gutterContent?.invoke(this) }
}

/** The line status of an interline's lines: hovering it reports the hover, clicking it hides the interline. */
@Composable
fun NoriaContext.EditorGutterLineStatus(
  interactionSource: MutableInteractionSource,
  isHovered: Boolean,
  onHoverChange: ClosureContext.(Boolean) -> Unit,
  isDelete: Boolean,
  firstLine: Line,
  lastLine: Line,
  onInterlineHide: ClosureContext.() -> Unit,
) {
  val color = getLineStatusColor(isDelete, isHovered)
  val type = if (isDelete) GutterDiffLineType.DELETED else GutterDiffLineType.MODIFIED
  val context = this
  for (number in firstLine.lineNumber..lastLine.lineNumber) {
    // Both ends reuse the Line objects passed in. Lines between them are copies of firstLine with
    // only the number changed, so they take its height.
    val line = if (number == firstLine.lineNumber) firstLine else lastLine.takeIf { number == it.lineNumber } ?: firstLine.copy(lineNumber = number)
    val status = GutterDiffLineStatus(number == firstLine.lineNumber, number == lastLine.lineNumber, type)
    val visibleLine = GutterExtender.VisibleLine(line, GutterExtender.Metrics((line.totalHeight.lines * 20).toInt().dp), 20.dp)
    // Only the draw lambda is used; the first component is dropped.
    val (_, draw) = fullLineStatusRect(visibleLine, status, isHovered, color)
    // Every child shares one interaction source and the same callbacks, so hovering or clicking
    // any line acts on the whole interline.
    child("lineStatus", "${number + 1} ${type.name.lowercase()}", Modifier.drawBehind(draw).hoverable(interactionSource)
      .then(HoverElement { context.onHoverChange(it) })
      .then(ClickElement { onInterlineHide() }))
  }
}
