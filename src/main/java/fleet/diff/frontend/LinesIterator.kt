/*
 * Walks a text's logical lines in order with a single cursor. For the current line it gathers the
 * layout's wrapped visual lines into a WrappedLine holding its span, total height and parts. It
 * also compares the cursor with the line just after each diff fragment. Call peek or next only
 * while isValid is true.
 */
package fleet.diff.frontend

import andel.lines.Line
import andel.lines.LineBasedHeight
import andel.lines.LinesLayout
import andel.text.Text
import andel.text.TextLine
import andel.text.TextLines
import andel.text.textLines

import fleet.diff.common.DiffFragment

internal class LinesIterator(text: Text, private val layout: LinesLayout, private val fragments: List<DiffFragment>) {
  /**
   * Line separators are included, so each line's offsets cover its trailing newline too.
   */
  private val lines = text.view().textLines(withLineSeparators = true)

  data class WrappedLine(
    val from: Long, // start offset
    val to: Long, //end offset
    val lineIdx: Int,
    val lineHeight: LineBasedHeight, // total height of all wrapped parts of the line
    val parts: List<Line>, // list of wrapped lines, contains at least one line item
  ) {
    val firstPartHeight: LineBasedHeight = parts.first().totalHeight
  }

  var index: Int = 0

  fun peek(): WrappedLine {
    val currentLine = lines[index]
    
    // Visual lines come in order from the line start, and takeWhile stops at the first one that
    // begins in the next logical line.
    val wrappedLines = layout.lines(currentLine.fromChar)
      .takeWhile { line -> lines.atCharOffset(line.from).lineNumber == currentLine.lineNumber}
      .toList()
    // The layout must yield at least one visual line at this offset, or first() throws.
    val firstLine = wrappedLines.first()
    val lastLine = wrappedLines.last()


    val top = firstLine.lineTop
    // For example, a first top of 10 and a last part at top 30 with height 20 give a bottom of 50
    // and a line height of 40.
    val bottom = lastLine.lineTop + lastLine.totalHeight

    return WrappedLine(
      from = firstLine.from,
      to = lastLine.to,
      lineIdx = index,
      lineHeight = bottom - top,
      parts = wrappedLines,
    )
  }

  fun next(): WrappedLine {
    val line = peek()
    // Capping the index at lines.size makes isValid false at the end, and a later peek would then
    // index past the lines.
    index = (index + 1).coerceAtMost(lines.size)
    return line
  }

  fun isValid(): Boolean {
    return index < lines.size
  }

  fun isAtLineAfterFragment(fragmentIndex: Int): Boolean {
    return index == afterFragmentLine(fragmentIndex)
  }

  fun skippedFragment(fragmentIndex: Int): Boolean {
    return index > afterFragmentLine(fragmentIndex)
  }

  private fun afterFragmentLine(fragmentIndex: Int): Int {
    return if (fragmentIndex >= fragments.size) {
      Int.MAX_VALUE
    }
    else {
      val fragment = fragments[fragmentIndex]
      fragment.startLine + fragment.lineCount
    }
  }
}
