package fleet.diff.frontend

import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.text.TextRange
import fleet.common.document.EditorEntity

data class DiffInterline(
  override val binding: Interline.Binding,
  override val height: LineBasedHeight,
  val id: Long,
  val diffModal: DiffModalEntity,
  val leftEditor: EditorEntity,
  val rightEditor: EditorEntity,
  val leftEditorPaintRange: TextRange,
  val closeable: Boolean,
  val isDeletion: Boolean,
  val rightEditorPaintRange: TextRange,
) : Interline {
  /**
   * Unlike DiffFragmentInterline, this interline can take focus, and it still propagates events.
   */
  override val focusable: Boolean
    get() = true
  override val propagateEvents: Boolean
    get() = true
}
