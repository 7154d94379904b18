/*
 * Builds the markup that highlights one added diff fragment in the right-hand editor, and returns
 * the diff modal that owns it. It also finds such markup by text range. The markup entity is
 * stored on the modal through markupAttr and points back to the modal through its owner attribute.
 * When islands are enabled, the revert action goes to a toolbar on the modal instead of a gutter
 * widget.
 */
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.TextRange

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType
import fleet.frontend.IslandsLayoutKey
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.icons.IconKeys
import fleet.util.incrementAndGet

import noria.model.editorScheme

fun ChangeScope.createAddedLinesMarkup(fragment: DiffFragment, rightEditor: EditorEntity, closeable: Boolean, revertible: Boolean): DiffModalEntity {
  // The postline, the transparent edit-range interval and the gutter widget below all share this
  // one id. The painted highlight takes a separate id from the same counter.
  val id = EditorLayoutEntity.nextId.incrementAndGet()
  val diffModal = this.diffModal(rightEditor, id, closeable, revertible)
  // The highlight and the postline cover paintRange, while revert and the transparent interval use
  // editRange.
  val range = fragment.paintRange
  // Reverting the added lines removes the diff modal
  val revertChunk = if (revertible) ApplyChunk(range = fragment.editRange, target = rightEditor) {
    delete(diffModal)
  } else null
  set(diffModal, DiffModalEntity.markupAttr, new(DiffMarkup) {
    it.set(DocumentComponentEntity.documentAttr, rightEditor.document)
    it.set(EditorComponentEntity.editorAttr, rightEditor)
    it.set(DiffMarkup.ownerAttr, diffModal)
    // The postline is added only when closeable. It spans the whole painted range and carries both
    // the editor and the modal.
    it.set(DocumentMarkupEntity.postlinesAttr, if (closeable) Intervals.fromSingle(id, range, true, true, AddedLinesMarkupPostline(rightEditor, diffModal)) else Intervals.empty())
    it.set(DocumentMarkupEntity.intervalsAttr, Intervals.fromIntervals(listOf(
      Interval(
        EditorLayoutEntity.nextId.incrementAndGet(), range, true, true, editorScheme.diffAdded), Interval(
        id, fragment.editRange, false, false, editorScheme.transparent))
    ))
    // With islands enabled, revert moves to a modal toolbar; revertChunk may be null there.
    if (IslandsLayoutKey.islandsEnabled) {
      set(diffModal, DiffModalEntity.toolbarAttr, createDiffInterlineToolbar(rightEditor, range, revertChunk, DiffFragmentType.ADDED))
    } else {
      // The revert widget needs both closeable and revertible, since revertChunk is non-null only
      // when revertible.
      it.set(DocumentMarkupEntity.gutterWidgetsAttr, if (closeable && revertChunk != null) Intervals.fromSingle(id, range, true, true, revertWidget(revertChunk, IconKeys.undo)) else Intervals.empty())
    }
    it.set(DocumentMarkupEntity.layerAttr, -70)
    it.set(DocumentMarkupEntity.debugNameAttr, "Added Lines Markup")
  })
  return diffModal
}

fun findDiffMarkup(editor: EditorEntity, range: TextRange): DiffMarkup? {
  // Returns null when no DiffMarkup of this editor has an interval overlapping range. A markup
  // whose intervals are unset makes the !! throw.
  return entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<DiffMarkup>().firstOrNull { markup -> markup.intervals!!.query(range.start, range.end).any() }
}
