/*
 * Chooses a PatchEntry from which sides are present and from the diff's state. Only a non-empty
 * diff with both sides builds editors. Each editor is wrapped with its reader, given markup and
 * linked to the other. Subclasses may override makeEditors.
 */
package fleet.diff.frontend

import fleet.diff.common.DiffFragmentReader
import fleet.diff.common.SideBySideDiff
import fleet.frontend.VcsStatus

open class PatchEntryBuilder {
  /**
   * The checks run in order: not renderable, then missing sides, then a null diff, then an empty
   * one.
   */
  fun build(left: DiffSideEditor?, right: DiffSideEditor?, diff: SideBySideDiff?, renderable: Boolean): PatchEntry? {
    return if (!renderable) {
      PatchEntry.NotRenderable
    }
    else if (left == null && right == null) {
      null // nothing to show
    }
    else if (left == null) {
      // The !! holds because the case where both sides are null has already returned.
      PatchEntry.OneSide(right!!, VcsStatus.Added)
    }
    else if (right == null) {
      PatchEntry.OneSide(left, VcsStatus.Removed)
    }
    else if (diff == null) {
      null // nothing to show
    }
    else if (diff.isEmpty) {
      PatchEntry.Identical(left.lineEnding, right.lineEnding)
    }
    else {
      val (leftReader, rightReader) = diff.readers(left.data.text, right.data.text)
      val leftWithReader = DiffSideEditorWithReader(left, leftReader)
      val rightWithReader = DiffSideEditorWithReader(right, rightReader)

      var (leftEditor, rightEditor) = makeEditors(leftWithReader, rightWithReader)
      leftEditor = assoc(right = rightEditor, left = leftEditor)
      // This uses the leftEditor that the line above returned, so the two calls depend on their
      // order.
      rightEditor = assoc(right = leftEditor, left = rightEditor)

      PatchEntry.Diff(leftEditor, rightEditor)
    }
  }

  protected open fun makeEditors(left: DiffSideEditorWithReader, right: DiffSideEditorWithReader): Pair<DiffSideEditor, DiffSideEditor> {
    // Markup for both sides comes from one call on both readers and layouts. Each side then
    // applies only its own half.
    val (leftMarkup, rightMarkup) = makeTwoSideDiffMarkup(left.reader, left.editor.data.linesLayout,
                                                          right.reader, right.editor.data.linesLayout)
    val leftEditor = diffEditor(left.copy(left.editor.applyMarkup(leftMarkup)), their = right,
                                renderCollapseInterline = false)

    // Only the right editor gets renderCollapseInterline true.
    val rightEditor = diffEditor(right.copy(right.editor.applyMarkup(rightMarkup)), their = left,
                                 renderCollapseInterline = true)
    return Pair(leftEditor, rightEditor)
  }
}
