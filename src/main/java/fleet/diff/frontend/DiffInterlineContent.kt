/*
 * Wraps the rendering of one diff interline as a function over NoriaContext. Invoking it opens a
 * boundary and draws DiffInterlineCellBoundary with the editor data, model, interline, paint
 * range, hover flag, hovered status line and plugin scope captured at construction.
 */
package fleet.diff.frontend

import andel.text.TextRange
import androidx.compose.runtime.MutableState
import fleet.compose.runtime.ComposeCell
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel
import noria.ui.core.boundary

/**
 * Holding every argument as a field lets the whole render be passed wherever a (NoriaContext) ->
 * Unit is expected.
 */
internal class DiffInterlineContent(
  private val editorData: ComposeCell<EditorData>,
  private val editorModel: EditorModel,
  private val interline: DiffInterline,
  private val paintRange: TextRange,
  private val isHovered: Boolean,
  private val hoveredStatusLine: MutableState<Long?>?,
  private val pluginScope: PluginScope,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext): Unit = with(context) {
    // the interline body is rendered inside its own boundary, capturing all of the interline state
    boundary {
      DiffInterlineCellBoundary(editorData, editorModel, interline, paintRange, isHovered, hoveredStatusLine, pluginScope)
    }
  }
}
