// Stand-in for the host's editor component data: what an editor view shows, and the keys of its meta.
package noria.ui.components.editor

import andel.intervals.Intervals
import andel.lines.GutterWidget
import andel.lines.Interline
import andel.lines.LinesLayout
import andel.lines.Postline
import andel.text.Text
import androidx.compose.ui.unit.Dp
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorSettings
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.StateCell
import noria.model.components.editor.MarkupData
import noria.ui.core.ScrollState

enum class GutterSide { Left, Right }

data class EditorInset(val leftPadding: Dp? = null, val rightPadding: Dp? = null)

class EditorModel(val editor: EditorEntity?, val isCursorVisible: Boolean)

data class EditorData(
  val text: Text,
  val document: DocumentEntity?,
  val model: EditorModel,
  val linesLayout: LinesLayout,
  val markup: Intervals<Long, MarkupData> = Intervals.empty(),
  val gutterWidgets: Intervals<Long, GutterWidget> = Intervals.empty(),
  val interlines: Intervals<Long, Interline> = Intervals.empty(),
  val postlines: Intervals<Long, Postline> = Intervals.empty(),
  val inlays: Intervals<Long, Any> = Intervals.empty(),
  val settings: EditorSettings = BoundedOpenMap.empty(),
  val meta: BoundedOpenMap<EditorData, Any?> = BoundedOpenMap.empty(),
  val emptyStateRenderer: (NoriaContext.(BoundedOpenMap<EditorData, Any>) -> Unit)? = null,
  val scrollState: ScrollState? = null,
  val inset: EditorInset = EditorInset(),
  val interlineHostId: Any? = null,
  val postlineHostId: Any? = null,
) {
  val paintCurrentLine: Boolean get() = meta[PaintCurrentLine] == true
  fun withoutCurrentLine(alphaWhenNoFocus: Float): EditorData = copy(meta = meta.assoc(PaintCurrentLine, false))
}

private class MetaKey<T>(val name: String) : BoundedOpenMap.Key<EditorData, T> {
  override fun toString() = name
}

val PaintCurrentLine: BoundedOpenMap.Key<EditorData, Boolean> = MetaKey("paintCurrentLine")
val HiddenCaretsKey: BoundedOpenMap.Key<EditorData, Boolean> = MetaKey("hiddenCarets")
val EditorHorizontalScrollState: BoundedOpenMap.Key<EditorData, StateCell<ScrollState>> = MetaKey("horizontalScroll")
val EditorMinWidthKey: BoundedOpenMap.Key<EditorData, Dp> = MetaKey("minWidth")
val GutterLayout: BoundedOpenMap.Key<EditorData, GutterSide> = MetaKey("gutterLayout")

data class InterlineHostKey(val value: Any)

private var interlineHosts = 0
fun createInterlineHostId(): Any = "interline-host-${++interlineHosts}"

class TextSpec(val name: String)
fun editorTextSpec(): TextSpec = TextSpec("editor")
