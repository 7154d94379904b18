/*
 * Renders an editor with its gutter for one diff interline. It re-renders through CellConsumer
 * whenever the editorData cell changes. The gutter extender it builds is wired in two ways: hover
 * changes go to the shared hoveredStatusLine state, and the hide action removes the interline by
 * deleting its diffModal through the plugin scope.
 */
package fleet.diff.frontend

import andel.text.TextRange

import androidx.compose.runtime.MutableState

import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.ComposeCell
import fleet.frontend.ui.editor.editorWithGutterView
import fleet.kernel.plugins.PluginScope

import noria.ClosureContext
import noria.NoriaContext
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel

internal fun NoriaContext.DiffInterlineCellBoundary(
  editorData: ComposeCell<EditorData>,
  editorModel: EditorModel,
  interline: DiffInterline,
  paintRange: TextRange,
  isHovered: Boolean,
  hoveredStatusLine: MutableState<Long?>?,
  pluginScope: PluginScope,
) {
  CellConsumer(editorData) { editorDataState ->
    val onEditorLineStatusHoverChange: ClosureContext.(Boolean) -> Unit = { isHovered ->
      if (hoveredStatusLine != null) {
        if (isHovered) {
          // On hover, the interline's last line index inside the diff is stored; when hover ends
          // the value goes back to null, and with no hoveredStatusLine state every hover change is
          // dropped.
          hoveredStatusLine.value = interline.lastLineIndexInsideDiff().toInt().toLong()
        } else {
          hoveredStatusLine.value = null
        }
      }
    }

    editorWithGutterView(
      editorDataState,
      editorModel,
      gutterExtenderProvider = interlineGitStatusGutterExtender(interline.isDeletion,
                                                        paintRange,
                                                        isHovered,
                                                        onEditorLineStatusHoverChange) {
        // The hide callback does not act at once: it deletes the interline's diffModal inside an
        // async change on pluginScope.
        pluginScope.changeAsync {
          delete(interline.diffModal)
        }
      },
    )
  }
}
