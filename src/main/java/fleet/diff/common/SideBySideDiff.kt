/*
 * Turns two texts into a line diff, then into offset fragments. ijDiff runs DiffUtils over the
 * texts' lines and also records the unchanged runs between its deltas as chunks, so the chunks
 * cover both texts. fragments and the other queries rebuild DiffFragments from those chunks, on
 * every call, against whatever texts they are given. For modified chunks they then diff the word
 * tokens inside the changed lines.
 */
package fleet.diff.common

import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence
import andel.text.line
import com.github.difflib.DiffUtils

/**
 * A line diff stored as line numbers: [chunks] cover both texts in order, unchanged runs and
 * changes alike. Fragments are computed against the texts handed in; only changes are returned.
 */
data class SideBySideDiff(val chunks: List<Chunk>) {
  /**
   * Lines count from 0. In an added or deleted chunk, a count of 0 marks the side that has no
   * lines.
   */
  data class Chunk(val type: DiffFragmentType, val leftLine: Int, val leftCount: Int, val rightLine: Int, val rightCount: Int)

  private val changes: List<Chunk> get() = chunks.filter { it.type != DiffFragmentType.UNCHANGED }

  /**
   * True when no chunk is a change. Two equal texts still give one unchanged chunk, because
   * splitting a text always yields at least one line.
   */
  val isEmpty: Boolean get() = changes.isEmpty()

  fun rightSide(text: Text): List<DiffFragment> = changes.map { fragment(text, it.type, it.rightLine, it.rightCount) }

  /**
   * Word ranges are added only to modified chunks, the only ones with text on both sides. They are
   * searched within each side's paint range.
   */
  fun fragments(leftText: Text, rightText: Text): List<Pair<DiffFragment, DiffFragment>> = changes.map {
    val left = fragment(leftText, it.type, it.leftLine, it.leftCount)
    val right = fragment(rightText, it.type, it.rightLine, it.rightCount)
    if (it.type != DiffFragmentType.MODIFIED) left to right
    else {
      val (leftWords, rightWords) = wordRanges(leftText, left.paintRange, rightText, right.paintRange)
      left.copy(wordRanges = leftWords) to right.copy(wordRanges = rightWords)
    }
  }

  fun readers(left: Text, right: Text): Pair<DiffFragmentReader, DiffFragmentReader> =
    fragments(left, right).let { pairs -> DiffFragmentReader(pairs.map { it.first }) to DiffFragmentReader(pairs.map { it.second }) }

  /** The change whose right side holds [offset]: its lines, the place of a zero-line side, or the text's end. */
  fun queryByRightOffset(offset: Long, leftText: Text, rightText: Text): Pair<DiffFragment, DiffFragment>? =
    fragments(leftText, rightText).firstOrNull { (_, right) ->
      offset == right.startOffset || offset > right.startOffset &&
        (offset < right.endOffsetExcluding || offset == right.endOffsetExcluding && (right.lineCount == 0 || offset == rightText.charCount.toLong()))
    }
}

private fun fragment(text: Text, type: DiffFragmentType, startLine: Int, lineCount: Int): DiffFragment {
  val view = text.view()
  val lines = view.lineCount
  fun offset(line: Int) = if (line < lines) view.lineStartOffset(line.line) else view.charCount
  val start = offset(startLine)
  val end = offset(startLine + lineCount)
  val toTextEnd = lineCount > 0 && startLine > 0 && startLine + lineCount >= lines
  // A zero-line fragment sits on the line above the place of the other side's lines (on its line break), or at the text's start.
  val place = if (lineCount == 0 && startLine > 0 && startLine < lines) start - 1 else start
  return DiffFragment(type, startLine, lineCount, place, end, TextRange(if (toTextEnd) start - 1 else start, end))
}

/**
 * A token is a run of letters, digits and underscores, or a run of whitespace other than \r and
 * \n, or any one other character. So "foo  bar\n" gives foo, the two spaces, bar and the line
 * break.
 */
private val wordRegex = Regex("""[\p{L}\p{N}_]+|[^\S\r\n]+|[\s\S]""")

private fun words(text: String, range: TextRange): List<TextRange> =
  wordRegex.findAll(text.substring(range.start.toInt(), range.end.toInt())).map {
    TextRange(range.start + it.range.first, range.start + it.range.last + 1)
  }.toList()

/**
 * Each delta of the token diff gives one range on each side, so the two lists have the same length
 * and pair by index. A side with no tokens in a delta gets an empty range where its next token
 * starts, or at the end of its range.
 */
private fun wordRanges(leftText: Text, left: TextRange, rightText: Text, right: TextRange): Pair<List<TextRange>, List<TextRange>> {
  val (l, r) = leftText.toString() to rightText.toString()
  val (leftWords, rightWords) = words(l, left) to words(r, right)
  fun span(words: List<TextRange>, position: Int, size: Int, end: Long): TextRange =
    if (size == 0) (words.getOrNull(position)?.start ?: end).let { TextRange(it, it) }
    else TextRange(words[position].start, words[position + size - 1].end)
  val deltas = DiffUtils.diff(leftWords.map { l.substring(it.start.toInt(), it.end.toInt()) },
                              rightWords.map { r.substring(it.start.toInt(), it.end.toInt()) }).deltas
  return deltas.map { span(leftWords, it.source.position, it.source.size(), left.end) } to
    deltas.map { span(rightWords, it.target.position, it.target.size(), right.end) }
}

/** Diffs two texts line by line, a line's content taken without its line break. */
fun ijDiff(before: Text, after: Text): SideBySideDiff {
  val left = before.view().charSequence().split('\n').map { it.removeSuffix("\r") }
  val right = after.view().charSequence().split('\n').map { it.removeSuffix("\r") }
  val chunks = mutableListOf<SideBySideDiff.Chunk>()
  // The next line on each side that is not yet in a chunk.
  var (l, r) = 0 to 0
  fun add(type: DiffFragmentType, leftEnd: Int, rightEnd: Int) {
    if (leftEnd > l || rightEnd > r) chunks += SideBySideDiff.Chunk(type, l, leftEnd - l, r, rightEnd - r)
    l = leftEnd
    r = rightEnd
  }
  for (delta in DiffUtils.diff(left, right).deltas) {
    val (source, target) = delta.source to delta.target
    add(DiffFragmentType.UNCHANGED, source.position, target.position)
    val type = when {
      source.size() == 0 -> DiffFragmentType.ADDED
      target.size() == 0 -> DiffFragmentType.DELETED
      else -> DiffFragmentType.MODIFIED
    }
    add(type, source.position + source.size(), target.position + target.size())
  }
  add(DiffFragmentType.UNCHANGED, left.size, right.size)
  return SideBySideDiff(chunks)
}
