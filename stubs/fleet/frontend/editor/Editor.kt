// Stand-in for the host's editors: their layouts (interlines, modals, slices, scroll command) and components.
package fleet.frontend.editor

import andel.editor.CaretPosition
import andel.editor.DocumentComponent
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.lines.layoutLines
import andel.lines.slice
import andel.operation.Operation
import andel.text.Text
import andel.text.charSequence
import andel.text.textLines
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorSettingKey
import noria.model.components.editor.RenderLineNumbers
import noria.model.components.editor.TextAttributesKey
import java.util.concurrent.atomic.AtomicLong

/** An entity that belongs to an editor; it is deleted with it and hears of its document's edits. */
interface EditorComponentEntity<T> : Entity {
  fun asComponent(changeScope: ChangeScope): T? = null
  companion object : Mixin<EditorComponentEntity<*>>(EditorComponentEntity::class) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
  }
}

enum class EditorModalityPlace { Interline }

object EditorRenderingSettingsKeys {
  val showLineStatus = EditorSettingKey("showLineStatus", false)
  val lineNumbers = EditorSettingKey("lineNumbers", RenderLineNumbers.On)
  val showBreakpoints = EditorSettingKey("showBreakpoints", true)
  val showFileTemplatesSuggestion = EditorSettingKey("showFileTemplatesSuggestion", true)
  val showChooseLanguageSuggestion = EditorSettingKey("showChooseLanguageSuggestion", true)
}

data class EditorLayoutEntity(override val eid: EID) : Entity {
  val editor: EditorEntity by EditorAttr
  val interlines: Intervals<Long, Interline> by InterlinesAttr
  val slices: List<LongRange>? by SlicesAttr
  val modals: List<Pair<Entity, EditorModalityPlace>> by ModalsAttr

  val linesCache get() = layoutLines(editor.document.text, Intervals.empty<Long, Any>(), interlines, softWrapBuilder = FixedWidthSoftWrapBuilder())
  val linesLayout get() = linesCache.linesLayout()

  /** The layout the editor shows: its lines, sliced when slices are set. */
  fun visibleLinesLayout() =
    linesLayout.let { layout ->
      val slices = slices ?: return@let layout
      val lines = editor.document.text.view().textLines(false)
      val padFirst = slices.firstOrNull()?.let { !lines.atCharOffset(it.first).isFirstLine } ?: false
      val padLast = slices.lastOrNull()?.let { !lines.atCharOffset(it.last).isLastLine } ?: false
      layout.slice(slices, LineBasedHeight.ONE_LINE, padFirst, padLast)
    }

  fun addInterlines(changeScope: ChangeScope, added: List<Interval<Long, out Interline>>) =
    changeScope.set(this, InterlinesAttr, interlines.addIntervals(added.map { Interval(it.id, it.from, it.to, it.leaningLeft, it.leaningRight, it.data as Interline) }))

  fun removeInterline(changeScope: ChangeScope, id: Long) =
    changeScope.set(this, InterlinesAttr, Intervals.keepingCollapsed().fromIntervals(interlines.asIterable().filter { it.id != id }))

  fun registerModalEntity(changeScope: ChangeScope, entity: Entity, place: EditorModalityPlace) =
    changeScope.set(this, ModalsAttr, modals + (entity to place))

  fun setSlices(changeScope: ChangeScope, slices: List<LongRange>) = changeScope.set(this, SlicesAttr, slices)

  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity) {
    val nextId = AtomicLong(1000)
    val EditorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val InterlinesAttr = requiredTransient<Intervals<Long, Interline>>("interlines")
    val SlicesAttr = optionalTransient<List<LongRange>>("slices")
    val ModalsAttr = requiredTransient<List<Pair<Entity, EditorModalityPlace>>>("modals")
    val scrollCommandAttr = optionalTransient<Any>("scrollCommand")
  }
}

/** Which tab shows an editor layout. */
data class EditorTabRelationEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorTabRelationEntity>(EditorTabRelationEntity::class, ::EditorTabRelationEntity) {
    val editorLayoutAttr = requiredRef<EditorLayoutEntity>("editorLayout", RefFlags.CASCADE_DELETE_BY)
    val ownerEntityAttr = requiredRef<Entity>("ownerEntity", RefFlags.CASCADE_DELETE_BY)
  }
}

object ScrollToMainCaret

fun ChangeScope.createEditor(
  document: DocumentEntity,
  carets: List<CaretPosition>,
  interlines: Intervals<Long, Interline> = Intervals.empty(),
): EditorEntity {
  val editor = new(EditorEntity) {
    it[EditorEntity.DocumentAttr] = document
    it[EditorEntity.CaretsAttr] = carets.ifEmpty { listOf(CaretPosition(0)) }
  }
  new(EditorLayoutEntity) {
    it[EditorLayoutEntity.EditorAttr] = editor
    it[EditorLayoutEntity.InterlinesAttr] = interlines
    it[EditorLayoutEntity.ModalsAttr] = emptyList()
    it[EditorLayoutEntity.scrollCommandAttr] = ScrollToMainCaret
  }
  return editor
}

val EditorEntity.layout: EditorLayoutEntity? get() = entities(EditorLayoutEntity.EditorAttr, this).firstOrNull()

@JvmName("layoutOf")
fun EditorEntity.getLayout(): EditorLayoutEntity? = layout

class MultiCaret(val primaryCaret: CaretPosition)

val EditorEntity.multiCaret: MultiCaret get() = MultiCaret(carets.first())

/** Applies [operation] to [document] and moves what hangs on its offsets: markup, anchors, layouts, components. */
fun ChangeScope.editDocument(document: DocumentEntity, operation: Operation) {
  val before = document.text
  val string = before.view().charSequence().toString()
  val after = Text.fromString(string.substring(0, operation.from.toInt()) + operation.inserted + string.substring(operation.to.toInt()))
  set(document, DocumentEntity.TextAttr, after)
  fun shift(offset: Long) = when {
    offset <= operation.from -> offset
    offset >= operation.to -> offset + operation.inserted.length - (operation.to - operation.from)
    else -> operation.from + minOf(operation.inserted.length.toLong(), offset - operation.from)
  }
  for (component in entities(fleet.common.document.DocumentComponentEntity.documentAttr, document)) {
    if (component is fleet.frontend.document.DocumentMarkupEntity) component.edit(this, operation)
    if (component is fleet.common.document.AnchorEntity) set(component, fleet.common.document.AnchorEntity.OffsetAttr, shift(component.offset))
  }
  for (editor in entities(EditorEntity.DocumentAttr, document)) {
    set(editor, EditorEntity.CaretsAttr, editor.carets.map { CaretPosition(shift(it.offset)) })
    editor.layout?.let { layout ->
      set(layout, EditorLayoutEntity.InterlinesAttr, layout.interlines.edit(operation))
      layout.slices?.let { slices -> set(layout, EditorLayoutEntity.SlicesAttr, slices.map { shift(it.first)..shift(it.last) }) }
    }
    for (component in entities(EditorComponentEntity.editorAttr, editor)) {
      (component.asComponent(this) as? DocumentComponent)?.edit(before, after, operation)
    }
  }
}
