// Stand-in for the host's lines layout: one layout line per text line (no soft wrapping), heights in line units.
package andel.lines

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text
import andel.text.line
import andel.text.lineRange

interface Interline {
  val height: LineBasedHeight
  val binding: Binding
  val focusable: Boolean
  val propagateEvents: Boolean

  enum class Binding { AboveLine, BelowLine }
}

interface Postline

interface GutterWidget

@JvmInline
value class LineBasedHeight(val lines: Long) : Comparable<LineBasedHeight> {
  operator fun plus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(lines + other.lines)
  operator fun minus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(lines - other.lines)
  override fun compareTo(other: LineBasedHeight): Int = lines.compareTo(other.lines)
  fun toHeight(linePx: Float): Float = lines * linePx

  companion object {
    val ZERO = LineBasedHeight(0)
    val ONE_LINE = LineBasedHeight(1)
  }
}

infix fun LineBasedHeight.max(other: LineBasedHeight): LineBasedHeight = if (this >= other) this else other

data class Line(
  val from: Long,
  val to: Long,
  val lineNumber: Int,
  val lineTop: LineBasedHeight,
  val interlinesAbove: List<Interval<Long, Interline>>,
  val interlinesBelow: List<Interval<Long, Interline>>,
) {
  val height: LineBasedHeight get() = LineBasedHeight.ONE_LINE
  val totalHeight: LineBasedHeight get() = (interlinesAbove + interlinesBelow).fold(height) { h, it -> h + it.data.height }
}

/** The visible lines in order, each with its top; [height] is the whole layout's height. */
class LinesLayout internal constructor(private val lines: List<Line>, val height: LineBasedHeight) {
  fun allLines(): List<Line> = lines
  fun nth(i: Int): Line = lines[i]
  fun line(offset: Long): Line = lines[index(offset)]
  fun lines(fromOffset: Long): Sequence<Line> = lines.asSequence().drop(index(fromOffset))

  private fun index(offset: Long): Int {
    val i = lines.binarySearch { it.from.compareTo(offset) }
    return if (i >= 0) i else (-i - 2).coerceAtLeast(0)
  }

  override fun equals(other: Any?): Boolean = other is LinesLayout && other.lines == lines && other.height == height
  override fun hashCode(): Int = lines.hashCode()
}

private fun stack(slices: List<List<Line>>, padding: LineBasedHeight, padFirst: Boolean, padLast: Boolean): LinesLayout {
  var top = if (padFirst) padding else LineBasedHeight.ZERO
  val lines = slices.flatMapIndexed { i, slice ->
    if (i > 0) top += padding
    slice.map { line -> line.copy(lineTop = top).also { top += it.totalHeight } }
  }
  return LinesLayout(lines, if (padLast) top + padding else top)
}

fun LinesLayout.slice(from: Long, to: Long): LinesLayout =
  stack(listOf(allLines().filter { it.from <= to && it.to >= from }), LineBasedHeight.ZERO, false, false)

fun LinesLayout.slice(ranges: List<LongRange>, padding: LineBasedHeight, padFirst: Boolean, padLast: Boolean): LinesLayout =
  stack(ranges.map { r -> allLines().filter { it.from <= r.last && it.to >= r.first } }, padding, padFirst, padLast)

class FixedWidthSoftWrapBuilder

class LinesCache internal constructor(
  private val text: Text,
  private val interlines: Intervals<Long, Interline>,
  val softWrapBuilder: FixedWidthSoftWrapBuilder,
) {
  private val layout by lazy {
    val view = text.view()
    val above = List(view.lineCount) { mutableListOf<Interval<Long, Interline>>() }
    val below = List(view.lineCount) { mutableListOf<Interval<Long, Interline>>() }
    for (interline in interlines.asIterable()) {
      val isAbove = interline.data.binding == Interline.Binding.AboveLine
      val offset = if (isAbove) interline.from else interline.to
      (if (isAbove) above else below)[view.lineAt(offset.coerceIn(0, view.charCount).toInt()).toInt()] += interline
    }
    stack(listOf(List(view.lineCount) { n ->
      val range = view.lineRange(n.line)
      Line(range.start, range.end, n, LineBasedHeight.ZERO, above[n], below[n])
    }), LineBasedHeight.ZERO, false, false)
  }

  fun linesLayout(): LinesLayout = layout
}

fun layoutLines(
  text: Text,
  inlays: Intervals<Long, *>,
  interlines: Intervals<Long, Interline>,
  softWrapBuilder: FixedWidthSoftWrapBuilder = FixedWidthSoftWrapBuilder(),
): LinesCache = LinesCache(text, interlines, softWrapBuilder)
