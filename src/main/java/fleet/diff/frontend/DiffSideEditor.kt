package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.GutterWidget
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.text.LineEnding
import andel.text.Text
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.getDocumentFileEntity
import fleet.common.document.getMediaType
import fleet.common.document.loadFileDocument
import fleet.common.document.newDocument
import fleet.diff.common.DiffFragmentReader
import fleet.frontend.editor.createEditor
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.frontend.ui.editor.dbEditorSettings
import fleet.frontend.ui.editor.editorData
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionId
import noria.model.components.editor.MarkupData
import noria.ui.components.editor.EditorData

const val DIFF_ACTION_TAG = "diff"

enum class DiffActionIds {
  ToggleChunk, DiffTwoFiles, OpenFileInEmptyDiff;

  val id: ActionId get() = ActionId("diff.$name")
}

/** One side of a diff view: the editor data it shows, with what the side adds around it. */
data class DiffSideEditor(
  val data: EditorData,
  val gutterExtender: GutterExtenderProvider? = null,
  val lineEnding: LineEnding? = null,
  val contextActions: List<Action> = emptyList(),
)

data class DiffSideEditorWithReader(val editor: DiffSideEditor, val reader: DiffFragmentReader)

/** What a diff adds to one side: painted ranges, apply widgets and interlines. */
data class DiffSideEditorMarkup(
  val markup: Intervals<Long, MarkupData> = Intervals.empty(),
  val gutterWidgets: Intervals<Long, GutterWidget> = Intervals.empty(),
  val interlines: Intervals<Long, Interline> = Intervals.empty(),
) {
  fun append(other: DiffSideEditorMarkup) =
    DiffSideEditorMarkup(markup + other.markup, gutterWidgets + other.gutterWidgets, interlines + other.interlines)

  fun addMarkup(added: List<Interval<Long, MarkupData>>) = copy(markup = markup.addIntervals(added))
  fun addGutterWidget(widget: Interval<Long, GutterWidget>) = copy(gutterWidgets = gutterWidgets.addIntervals(listOf(widget)))
  fun addInterline(interline: Interval<Long, Interline>) = copy(interlines = interlines.addIntervals(listOf(interline)))
}

/** The data of every side of a diff view, the other sides first; each side keeps it in its meta. */
object DiffSideEditorsDataKey : BoundedOpenMap.Key<EditorData, List<EditorData>>

/** The ranges of a side that stay visible, and whether text is hidden before the first or after the last. */
data class SliceInfo(val slices: List<LongRange>, val padFirst: Boolean, val padLast: Boolean) {
  companion object {
    fun singleSlice(text: Text) = SliceInfo(listOf(0L..text.charCount.toLong()), padFirst = false, padLast = false)
  }
}

/** Marks where hidden unchanged lines were collapsed; the gap itself is the slices' padding. */
data class CollapseInterline(override val binding: Interline.Binding, val render: Boolean, val index: Int) : Interline {
  override val height: LineBasedHeight get() = LineBasedHeight.ZERO
  override val focusable: Boolean get() = false
  override val propagateEvents: Boolean get() = true
}

internal data class WrappedLinesHeightDiff(
  val firstLineDh: LineBasedHeight,
  val restLinesDh: LineBasedHeight,
  val theirLine: LinesIterator.WrappedLine,
  val theirIndex: Int,
)

@Composable
fun NoriaContext.editorForDiff(pluginScope: PluginScope, editor: DiffEditorEntity, theme: Any?): DiffSideEditor {
  val document = editor.editor.document
  val data = editorData(editor.editor, theme, dbEditorSettings(document.getDocumentFileEntity()?.fileAddress, document.getMediaType()))
  return DiffSideEditor(data, lineEnding = editor.lineSeparator ?: LineEnding.detect(document.text))
}

@Composable
fun NoriaContext.maybeEditorForDiff(pluginScope: PluginScope, editor: DiffEditorEntity?, theme: Any?): DiffSideEditor? =
  editor?.let { editorForDiff(pluginScope, it, theme) }

fun ChangeScope.createDiffEditorEntity(owner: Entity, id: String, editor: EditorEntity, lineSeparator: LineEnding?): DiffEditorEntity =
  new(DiffEditorEntity) {
    it[DiffEditorEntity.ownerAttr] = owner
    it[DiffEditorEntity.idAttr] = id
    it[DiffEditorEntity.editorAttr] = editor
    it[DiffEditorEntity.documentAttr] = editor.document
    it[DiffEditorEntity.lineSeparatorAttr] = lineSeparator
  }

/** An editor on a version of the file at [fileAddress] that exists only as [content]. */
fun ChangeScope.createDiffEditorEntity(pluginScope: PluginScope, owner: Entity, id: String, fileAddress: FileAddress, content: Text): DiffEditorEntity {
  val document = newDocument(content)
  return createDiffEditorEntity(owner, id, createEditor(document, emptyList()), LineEnding.detect(content))
}

/** A new editor on the file's document as it is on disk; null when the file can't be read. */
suspend fun loadWorkingCopyEditor(address: FileAddress): EditorEntity? {
  val document = loadFileDocument(address) ?: return null
  return change { createEditor(document, emptyList()) }
}

fun loadEditorEntityForDoc(document: DocumentEntity?): EditorEntity? =
  document?.let { entities(EditorEntity.DocumentAttr, it).firstOrNull() }
