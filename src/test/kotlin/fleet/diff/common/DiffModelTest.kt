/*
 * Tests the diff model: fragment pairs from ijDiff, their edit and paint ranges, word-level
 * changes, slices kept around changes, and lookup by right-side offset. The apply helper replays
 * chosen fragment pairs as string replacements. This lets the first test check that applying every
 * pair turns the left text into the right, that reverting every pair does the reverse, and that
 * reverting a single pair leaves exactly one pair fewer. The other checks pin exact ranges on
 * small inputs.
 */
package fleet.diff.common

import andel.text.Text
import andel.text.TextRange
import andel.text.textLines
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiffModelTest {
  private fun t(s: String) = Text.fromString(s)

  /**
   * Each pair holds the left-side fragment first and the right-side fragment second.
   */
  private fun pairs(left: String, right: String) = ijDiff(t(left), t(right)).fragments(t(left), t(right))

  /** Replaces each chosen fragment's editRange in [target] by the other side's editRange text. */
  private fun apply(target: String, source: String, replaced: List<Pair<DiffFragment, DiffFragment>>): String =
    replaced.sortedByDescending { it.first.editRange.start }.fold(target) { text, (into, from) ->
      text.replaceRange(into.editRange.start.toInt(), into.editRange.end.toInt(),
                        source.substring(from.editRange.start.toInt(), from.editRange.end.toInt()))
    }

  @Test
  fun `fragments and edit ranges turn one text into the other`() {
    val cases = listOf(
      "a\nb\nc\n" to "x\na\nb\nc\n", "a\nb\nc\n" to "a\nb\nc\nx\n", "a\nb\nc" to "a\nb\nc\nx",
      "a\nb\nc\n" to "b\nc\n", "a\nb\nc\n" to "a\nc\n", "a\nb\nc" to "a\nb", "a\nb\nc\n" to "a\nb\n",
      "a\nb\nc" to "a\nB\nc", "a\nb\nc" to "a\nb\nC", "a\nb" to "a\nb\n", "" to "a\n", "a" to "",
      "a\nb\nc\nd\ne" to "A\nb\nd\ne\nf",
    )
    for ((left, right) in cases) {
      val pairs = pairs(left, right)
      assertTrue(pairs.isNotEmpty(), "$left|$right")
      // Reverting swaps each pair, so the right fragment is the target and the left fragment's
      // text is copied into it.
      assertEquals(left, apply(right, left, pairs.map { it.second to it.first }), "revert all: $left|$right")
      assertEquals(right, apply(left, right, pairs), "apply all: $left|$right")
      for (pair in pairs) {
        val once = apply(right, left, listOf(pair.second to pair.first))
        // After one pair is reverted, the new right text differs from the left in one place fewer.
        assertEquals(pairs.size - 1, pairs(left, once).size, "revert one: $left|$right")
      }
    }

    // Deleting "b\n" leaves the right side an empty fragment with zero lines, painted as the
    // zero-width range at 1.
    val (deleted, place) = pairs("a\nb\nc", "a\nc").single()
    assertEquals(DiffFragment(DiffFragmentType.DELETED, 1, 1, 2, 4, TextRange(2, 4)), deleted)
    assertEquals(TextRange(1, 1), place.paintRange)
    assertEquals(0, place.lineCount)

    // When the last line "b" has no newline, the left edit range 1..3 takes the newline before it,
    // while paint stays on "b" at 2..3. The right side becomes the point at 1.
    val (lastLine, atEnd) = pairs("a\nb", "a").single()
    assertEquals(TextRange(2, 3), lastLine.paintRange)
    assertEquals(TextRange(1, 3), lastLine.editRange)
    assertEquals(TextRange(1, 1), atEnd.editRange)

    // For an added first line, the left side paints nothing at 0..0 and the right side paints
    // "x\n" at 0..2.
    val (none, added) = pairs("a\n", "x\na\n").single()
    assertEquals(DiffFragmentType.ADDED, added.type)
    assertEquals(TextRange(0, 2), added.paintRange)
    assertEquals(TextRange(0, 0), none.paintRange)

    // Texts that differ only in line endings give an empty diff with no fragments.
    val diff = ijDiff(t("a\nb\n"), t("a\r\nb\r\n"))
    assertTrue(diff.isEmpty)
    assertTrue(diff.readers(t("a\nb\n"), t("a\r\nb\r\n")).first.fragments().isEmpty())
    assertTrue(SideBySideDiff(emptyList()).isEmpty)
    assertFalse(ijDiff(t("a"), t("b")).isEmpty)
  }

  @Test
  fun `word ranges of a modified line pair by index`() {
    // Offsets count the whole text: "x\n" takes 0..1 and the line starts at 2, so the changed "a"
    // sits at 6..7 on both sides.
    val (left, right) = pairs("x\nval a = 1\ny", "x\nval b = 1\ny").single()
    assertEquals(DiffFragmentType.MODIFIED, left.type)
    assertEquals(listOf(TextRange(6, 7)), left.wordRanges)
    assertEquals(listOf(TextRange(6, 7)), right.wordRanges)
    assertEquals(listOf(DiffChange(TextRange(6, 7), TextRange(6, 7), DiffType.MODIFIED)), left.getChanges(right))

    // " bar" at 3..7 is deleted. Swapping the sides turns the same word change into ADDED at the
    // point 3.
    val (long, short) = pairs("foo bar\n", "foo\n").single()
    assertEquals(listOf(DiffChange(TextRange(3, 7), TextRange(3, 3), DiffType.DELETED)), long.getChanges(short))
    assertEquals(listOf(DiffChange(TextRange(3, 3), TextRange(3, 7), DiffType.ADDED)), short.getChanges(long))

    // A purely added line carries no word ranges, so it yields no word changes.
    val (none, added) = pairs("a\n", "b\na\n").single()
    assertTrue(added.wordRanges.isEmpty())
    assertTrue(none.getChanges(added).isEmpty())
  }

  @Test
  fun `slices keep context around changes and merge what touches`() {
    val lines = (0 until 20).map { "line$it" }
    val text = lines.joinToString("\n")
    // Upper-cases the chosen lines, diffs the result against the original, and builds slices on
    // the right side with the given number of context lines plus any extra expanded ranges.
    fun slices(changed: Set<Int>, context: Long, expanded: List<LongRange> = emptyList()): List<LongRange> {
      val right = t(lines.mapIndexed { i, s -> if (i in changed) s.uppercase() else s }.joinToString("\n"))
      return buildDiffSlices(ijDiff(t(text), right).rightSide(right), right, right.view().textLines(false), context, expanded)
    }
    // A line's start is the offset of its name; its end is the offset of its newline, one before
    // the next line's start.
    fun start(line: Int) = text.indexOf("line$line\n").toLong()
    fun end(line: Int) = start(line + 1) - 1

    assertEquals(listOf(start(1)..end(3), start(11)..end(13)), slices(setOf(2, 12), 1))
    // Ranges 1..3 and 4..6 touch, so they merge into 1..6.
    assertEquals(listOf(start(1)..end(6)), slices(setOf(2, 5), 1))
    // Three lines of context are clipped at both ends: 0..3, and 16 up to the end of the text.
    assertEquals(listOf(start(0)..end(3), start(16)..text.length.toLong()), slices(setOf(0, 19), 3))
    // An expanded range that does not touch 1..3 stays separate and is kept as given.
    assertEquals(listOf(start(1)..end(3), start(5)..start(8)), slices(setOf(2), 1, listOf(start(5)..start(8))))
    // The expanded range starts at start(4), right after end(3), so it merges into
    // start(1)..start(5).
    assertEquals(listOf(start(1)..start(5)), slices(setOf(2), 1, listOf(start(4)..start(5))))
    // With no fragments there are no slices.
    assertTrue(buildDiffSlices(emptyList(), t(text), t(text).view().textLines(), 3).isEmpty())
  }

  @Test
  fun `query by right offset finds the change holding it`() {
    val left = t("a\nb\nc\nd\ne")
    val right = t("a\nc\nD\ne\nf")
    val diff = ijDiff(left, right)
    // Right-side offsets: c at 2, D at 4 with its newline at 5, e at 6, f at 8, and the text ends
    // at 9. The deletion point at 2, both D offsets and the end of the added line find a pair; 0,
    // 3 and 6 lie in unchanged lines and give null.
    assertEquals(DiffFragmentType.DELETED, diff.queryByRightOffset(2, left, right)!!.second.type)
    assertEquals(DiffFragmentType.MODIFIED, diff.queryByRightOffset(4, left, right)!!.first.type)
    assertEquals(DiffFragmentType.MODIFIED, diff.queryByRightOffset(5, left, right)!!.second.type)
    assertNull(diff.queryByRightOffset(0, left, right))
    assertNull(diff.queryByRightOffset(3, left, right))
    assertNull(diff.queryByRightOffset(6, left, right))
    assertEquals(DiffFragmentType.ADDED, diff.queryByRightOffset(9, left, right)!!.second.type)
  }
}
