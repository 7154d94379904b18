/*
 * Builds a gutter extender provider that draws a line-status marker beside the painted range of an
 * interline editor. The public function wraps a factory in DiffInterlineGutterExtenderProvider.
 * The factory is invoked with a Noria context and the editor data state, and returns an extender
 * only when the document has an editor entity. On each render, that extender turns the paintRange
 * offsets into lines and passes them, with the hover and hide callbacks, to
 * EditorGutterLineStatus.
 */
package fleet.diff.frontend

import andel.text.TextRange

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.util.openmap.BoundedOpenMap

import noria.ClosureContext
import noria.NoriaContext
import noria.memo
import noria.remember
import noria.ui.components.editor.EditorData

fun interlineGitStatusGutterExtender(
  isDelete: Boolean,
  paintRange: TextRange,
  isEditorDiffLineStatusHovered: Boolean,
  onEditorLineStatusHoverChange: ClosureContext.(Boolean) -> Unit,
  onInterlineHide: ClosureContext.() -> Unit,
): GutterExtenderProvider = DiffInterlineGutterExtenderProvider(
  InterlineGitStatusGutterExtenderFactory(paintRange,
                                          isEditorDiffLineStatusHovered,
                                          onEditorLineStatusHoverChange,
                                          isDelete,
                                          onInterlineHide)
)

private class InterlineGitStatusGutterExtenderFactory(
  private val paintRange: TextRange,
  private val isEditorDiffLineStatusHovered: Boolean,
  private val onEditorLineStatusHoverChange: ClosureContext.(Boolean) -> Unit,
  private val isDelete: Boolean,
  private val onInterlineHide: ClosureContext.() -> Unit,
) : (NoriaContext, State<EditorData>) -> GutterExtender? {
  override fun invoke(context: NoriaContext, editorDataState: State<EditorData>): GutterExtender? {
    // Only editors backed by an editor entity get the extra gutter
    val editorEntity: EditorEntity? = context.memo { loadEditorEntityForDoc(editorDataState.value.document) }

    // A null result means this editor gets no extra gutter.
    if (editorEntity == null) {
      return null
    }

    return GutterExtender(
      0.dp,
      BoundedOpenMap.empty(),
    ) { _ ->
      val editorData = editorDataState.value
      val firstLine = editorData.linesLayout.line(paintRange.start)
      val lastLine = editorData.linesLayout.line(paintRange.end)

      // Using remember keeps one interaction source for this extender rather than making a new one
      // on every render.
      val interactionSource = remember { MutableInteractionSource() }
      GutterExtender.Viewport { _, _ ->
        EditorGutterLineStatus(
          interactionSource,
          isEditorDiffLineStatusHovered,
          onEditorLineStatusHoverChange,
          isDelete,
          firstLine,
          lastLine,
          onInterlineHide)
      }
    }
  }
}
