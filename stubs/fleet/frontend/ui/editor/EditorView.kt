// Stand-in for the host's editor view: prints the visible lines of its editor data, with their markup,
// gutter widgets, interlines, postlines and popups, through the renderers the plug-ins registered.
package fleet.frontend.ui.editor

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.Interline
import andel.lines.Line
import andel.lines.LineBasedHeight
import andel.lines.layoutLines
import andel.text.charSequence
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.scratch
import fleet.frontend.Host
import fleet.frontend.InterlineRenderer
import fleet.frontend.PostlineRenderer
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.EditorPopupRenderer
import fleet.frontend.editor.layout
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.StateCell
import noria.model.DataKey
import noria.model.components.editor.MarkupData
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorHorizontalScrollState
import noria.ui.components.editor.EditorMinWidthKey
import noria.ui.components.editor.EditorModel
import noria.ui.components.editor.GutterSide
import noria.ui.core.ScrollState

object EditorSettingsDomain
typealias EditorSettings = BoundedOpenMap<EditorSettingsDomain, Any?>

class EditorSettingKey<T>(val name: String, val default: T)
data class EditorSettingsKey<T>(val key: EditorSettingKey<T>) : BoundedOpenMap.Key<EditorSettingsDomain, T>
fun <T> EditorSettingKey<T>.toEditorSettingsKey(): EditorSettingsKey<T> = EditorSettingsKey(this)
fun <T> EditorSettings.value(key: EditorSettingKey<T>): T = get(EditorSettingsKey(key)) ?: key.default

fun dbEditorSettings(fileAddress: FileAddress?, mediaType: String?): EditorSettings = BoundedOpenMap.empty()

object EditorEntityKey : DataKey<EditorEntity>("editorEntity"), BoundedOpenMap.Key<EditorData, EditorEntity>

val lineStatusWidth: Dp = 6.dp
val lineStatusWidthWithoutHover: Dp = 3.dp

/** A gutter column next to the editor's lines, drawn by a plug-in. */
class GutterExtender(val width: Dp, val options: BoundedOpenMap<GutterExtender, Any?>, val content: NoriaContext.(State<EditorData>) -> Viewport) {
  class Metrics(val totalHeight: Dp)
  class VisibleLine(val line: Line, val metrics: Metrics, val height: Dp)
  fun interface Viewport {
    fun NoriaContext.render(visibleLines: List<VisibleLine>, side: GutterSide)
  }
}

fun interface GutterExtenderProvider {
  fun NoriaContext.provide(editor: State<EditorData>): GutterExtender?
}

/** A gutter widget that draws itself; others are printed by their class name. */
fun interface GutterWidgetRenderer {
  fun NoriaContext.render()
}

/** What the host keeps of a rendered editor, to edit, focus and put carets in it. */
class EditorView(val data: EditorData, val side: GutterSide)

fun editorModel(editor: EditorEntity, pluginScope: PluginScope, isCursorVisible: Boolean = true): EditorModel = EditorModel(editor, isCursorVisible)

/** The editor data of an editor entity: its document's text and markup, its layout's interlines and slices. */
fun editorData(editor: EditorEntity, theme: Any?, settings: EditorSettings): EditorData {
  val markups = entities(fleet.common.document.DocumentComponentEntity.documentAttr, editor.document)
    .filterIsInstance<DocumentMarkupEntity>()
    .filter { it !is EditorComponentEntity<*> || it[EditorComponentEntity.editorAttr] == editor }
  val layout = editor.layout
  val interlines = layout?.interlines ?: Intervals.empty()
  return EditorData(
    text = editor.document.text,
    document = editor.document,
    model = EditorModel(editor, true),
    linesLayout = layout?.visibleLinesLayout()
      ?: layoutLines(editor.document.text, Intervals.empty<Long, Any>(), interlines, softWrapBuilder = FixedWidthSoftWrapBuilder()).linesLayout(),
    markup = Intervals.keepingCollapsed().fromIntervals(markups.flatMap { it.intervals?.asIterable() ?: emptyList() }),
    gutterWidgets = Intervals.keepingCollapsed().fromIntervals(markups.flatMap { it.gutterWidgets?.asIterable() ?: emptyList() }),
    interlines = interlines,
    postlines = Intervals.keepingCollapsed().fromIntervals(markups.flatMap { it.postlines?.asIterable() ?: emptyList() }),
    settings = settings,
    meta = BoundedOpenMap.empty<EditorData, Any?>().assoc(EditorEntityKey, editor),
  )
}

private fun EditorData.name(): String {
  val document = document ?: return "text"
  return document.documentFileEntity?.fileAddress?.path?.name ?: document.scratch?.name ?: "document"
}

private fun <T> List<Interval<Long, T>>.startingIn(line: Line) = filter { it.from in line.from..line.to }

/** The line's text with partial markup in brackets, then the attributes that paint the whole line. */
private fun lineText(data: EditorData, line: Line): String {
  val chars = data.text.view().charSequence()
  val painted = data.markup.query(line.from, line.to + 1).filter { it.data.name != "transparent" && it.data.name != "text" }
  val whole = painted.filter { it.from <= line.from && it.to >= line.to && (it.to > it.from || line.to == line.from) }
  val marks = sortedMapOf<Long, String>()
  (painted - whole.toSet()).filter { it.from >= line.from && it.to <= line.to }.forEach {
    if (it.from == it.to) marks[it.from] = marks.getOrDefault(it.from, "") + "[]"
    else {
      marks[it.from] = marks.getOrDefault(it.from, "") + "["
      marks[it.to] = "]" + marks.getOrDefault(it.to, "")
    }
  }
  val text = buildString {
    for (offset in line.from..line.to) {
      marks[offset]?.let { append(it) }
      if (offset < line.to) append(chars[offset.toInt()])
    }
  }
  val attrs = whole.map { it.data.name }.distinct()
  return "%3d │ %s%s".format(line.lineNumber + 1, text, if (attrs.isEmpty()) "" else "  ‹${attrs.joinToString()}›")
}

fun NoriaContext.editorWithGutterView(
  data: State<EditorData>,
  model: EditorModel,
  side: GutterSide = GutterSide.Left,
  gutterExtenderProvider: GutterExtenderProvider? = null,
) {
  val editorData = data.value
  child("editor", editorData.name()) {
    node.payload = EditorView(editorData, side)
    val scroll = nextSlot { object : StateCell<ScrollState> { override var value = ScrollState() } }
    val meta = editorData.meta.assoc(EditorHorizontalScrollState, scroll).assoc(EditorMinWidthKey, 0.dp)
    val empty = editorData.emptyStateRenderer
    if (editorData.text.charCount == 0 && empty != null) {
      @Suppress("UNCHECKED_CAST")
      empty(this, meta as BoundedOpenMap<EditorData, Any>)
      return@child
    }
    val lines = editorData.linesLayout.allLines()
    gutterExtenderProvider?.run { provide(data) }?.let { extender ->
      child("gutter") {
        val visible = lines.map { GutterExtender.VisibleLine(it, GutterExtender.Metrics((it.totalHeight.toHeight(20f)).dp), 20.dp) }
        with(extender.content(this, data)) { render(visible, side) }
      }
    }
    val widgets = editorData.gutterWidgets.asIterable().toList()
    val postlines = editorData.postlines.asIterable().toList()
    val popups = editorData.model.editor?.let { editor ->
      entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<EditorPopupEntity>()
    }.orEmpty()
    val lineCount = editorData.text.view().lineCount
    var expected = 0
    for (line in lines) {
      if (line.lineNumber > expected) child("collapsed", "┄ ${line.lineNumber - expected} hidden lines")
      expected = line.lineNumber + 1
      line.interlinesAbove.forEach { interline(it, meta) }
      child("line", lineText(editorData, line)) {
        widgets.startingIn(line).forEach { widget -> (widget.data as? GutterWidgetRenderer)?.run { render() } ?: child("widget", widget.data.toString()) }
      }
      line.interlinesBelow.forEach { interline(it, meta) }
      postlines.filter { maxOf(it.from, it.to - 1) in line.from..line.to }.forEach { postline ->
        val renderer = Host.contributions<PostlineRenderer<*>>().firstOrNull { it.type.isInstance(postline.data) }
        @Suppress("UNCHECKED_CAST")
        if (renderer != null) child("postline") { (renderer.render as NoriaContext.(Any, BoundedOpenMap<EditorData, Any?>) -> Unit)(this, postline.data, meta) }
      }
      popups.filter { it.anchor.offset in line.from..line.to }.forEach { popup ->
        val renderer = Host.contributions<EditorPopupRenderer<*>>().firstOrNull { it.type.isInstance(popup) }
        @Suppress("UNCHECKED_CAST")
        if (renderer != null) child("popup") { (renderer.render as NoriaContext.(Any) -> Unit)(this, popup) }
      }
    }
    if (lines.isNotEmpty() && expected < lineCount) child("collapsed", "┄ ${lineCount - expected} hidden lines")
  }
}

private fun NoriaContext.interline(interval: Interval<Long, Interline>, meta: BoundedOpenMap<EditorData, Any?>) {
  val interline = interval.data
  val renderer = Host.contributions<InterlineRenderer<*>>().firstOrNull { it.type.isInstance(interline) }
  @Suppress("UNCHECKED_CAST")
  when {
    renderer != null -> child("interline") { (renderer.render as NoriaContext.(Any, BoundedOpenMap<EditorData, Any?>) -> Unit)(this, interline, meta) }
    interline.height > LineBasedHeight.ZERO -> child("gap", "┄ ${interline.height.lines} lines")
  }
}
