package fleet.diff.common

import andel.text.Text
import andel.text.TextLines
import andel.text.TextRange

enum class DiffFragmentType { UNCHANGED, ADDED, DELETED, MODIFIED }

enum class DiffType { ADDED, DELETED, MODIFIED }

/**
 * One side of a change: [lineCount] lines from [startLine]. [paintRange] covers those lines with
 * their line breaks; a zero-line fragment's is empty, on the line break above where the other side's
 * lines would go (at the start when they would go first), so that what marks it sits on that line.
 * [editRange] is what replacing this side by the other one rewrites: a fragment that runs to the
 * end of the text takes the preceding line break instead of a trailing one.
 * [wordRanges] pair by index with the other side's; an empty range stands for a word only the
 * other side has.
 */
data class DiffFragment(
  val type: DiffFragmentType,
  val startLine: Int,
  val lineCount: Int,
  val startOffset: Long,
  val endOffsetExcluding: Long,
  val editRange: TextRange,
  val wordRanges: List<TextRange> = emptyList(),
) {
  val paintRange: TextRange get() = TextRange(startOffset, if (lineCount == 0) startOffset else endOffsetExcluding)
}

data class DiffChange(val leftRange: TextRange, val rightRange: TextRange, val type: DiffType)

fun DiffFragment.getChanges(other: DiffFragment): List<DiffChange> =
  if (type != DiffFragmentType.MODIFIED || other.type != DiffFragmentType.MODIFIED) emptyList()
  else wordRanges.zip(other.wordRanges) { left, right ->
    DiffChange(left, right, if (left.isEmpty()) DiffType.ADDED else if (right.isEmpty()) DiffType.DELETED else DiffType.MODIFIED)
  }

class DiffFragmentReader(private val fragments: List<DiffFragment>) {
  fun fragments(): List<DiffFragment> = fragments
}

/**
 * Offset ranges (inclusive) to keep visible: every change with [context] lines around it,
 * merged with [expanded] and with each other where they overlap or touch.
 */
fun buildDiffSlices(
  fragments: List<DiffFragment>,
  text: Text,
  lines: TextLines,
  context: Long,
  expanded: List<LongRange> = emptyList(),
): List<LongRange> {
  val last = lines.size - 1L
  val changes = fragments.filter { it.type != DiffFragmentType.UNCHANGED }.map {
    val from = (it.startLine - context).coerceIn(0, last).toInt()
    val to = (it.startLine + it.lineCount - 1 + context).coerceIn(from.toLong(), last).toInt()
    lines[from].fromChar..(if (to < last) lines[to + 1].fromChar - 1 else text.charCount.toLong())
  }
  val merged = mutableListOf<LongRange>()
  for (range in (changes + expanded).sortedBy { it.first }) {
    val previous = merged.lastOrNull()
    if (previous != null && range.first <= previous.last + 1) merged[merged.size - 1] = previous.first..maxOf(previous.last, range.last)
    else merged += range
  }
  return merged
}
