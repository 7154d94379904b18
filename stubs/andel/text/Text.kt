// Stand-in for the host's text model: an immutable text whose lines are split at '\n'.
package andel.text

class Text private constructor(private val string: String) {
  internal val lineStarts: IntArray by lazy {
    buildList { add(0); string.forEachIndexed { i, c -> if (c == '\n') add(i + 1) } }.toIntArray()
  }
  val charCount: Int get() = string.length

  fun view(): TextView = TextView(string, lineStarts)

  override fun equals(other: Any?): Boolean = other is Text && other.string == string
  override fun hashCode(): Int = string.hashCode()
  override fun toString(): String = string

  companion object {
    fun fromString(string: String): Text = Text(string)
  }
}

class TextView internal constructor(internal val string: String, private val lineStarts: IntArray) {
  val lineCount: Int get() = lineStarts.size
  val charCount: Long get() = string.length.toLong()

  fun lineStartOffset(line: LineNumber): Long = lineStarts[line.value].toLong()

  fun lineAt(offset: Int): LineNumber {
    val i = lineStarts.binarySearch(offset)
    return LineNumber(if (i >= 0) i else (-i - 2).coerceAtLeast(0))
  }

  internal fun lineEnd(line: Int, withSeparator: Boolean): Long {
    if (line + 1 >= lineCount) return charCount
    val next = lineStarts[line + 1]
    return when {
      withSeparator -> next
      next >= 2 && string[next - 2] == '\r' -> next - 2
      else -> next - 1
    }.toLong()
  }
}

@JvmInline
value class LineNumber(val value: Int) : Comparable<LineNumber> {
  operator fun plus(other: LineNumber): LineNumber = LineNumber(value + other.value)
  override fun compareTo(other: LineNumber): Int = value.compareTo(other.value)
  fun toInt(): Int = value
}

val Int.line: LineNumber get() = LineNumber(this)
val Long.line: LineNumber get() = LineNumber(toInt())

data class TextRange(val start: Long, val end: Long) {
  fun isEmpty(): Boolean = start == end
}

fun TextRange.intersectsStrict(other: TextRange): Boolean = start < other.end && other.start < end

data class TextLine(
  val fromChar: Long,
  val toChar: Long,
  val lineNumber: LineNumber,
  val isFirstLine: Boolean,
  val isLastLine: Boolean,
)

class TextLines internal constructor(private val view: TextView, private val withLineSeparators: Boolean) {
  val size: Int get() = view.lineCount

  operator fun get(index: Int): TextLine =
    TextLine(view.lineStartOffset(LineNumber(index)), view.lineEnd(index, withLineSeparators), LineNumber(index),
             index == 0, index == size - 1)

  fun atCharOffset(offset: Long): TextLine = get(view.lineAt(offset.coerceIn(0, view.charCount).toInt()).value)
}

fun TextView.textLines(withLineSeparators: Boolean = true): TextLines = TextLines(this, withLineSeparators)

fun TextView.lineRange(line: LineNumber): TextRange = TextRange(lineStartOffset(line), lineEnd(line.value, false))

fun TextView.charSequence(): CharSequence = string

fun TextView.textLineAtOffset(offset: Int): TextLine = textLines().atCharOffset(offset.toLong())

enum class LineEnding {
  LF, CRLF, CR;

  companion object {
    fun detect(text: Text): LineEnding? {
      val s = text.toString()
      val i = s.indexOfFirst { it == '\n' || it == '\r' }
      return when {
        i < 0 -> null
        s[i] == '\n' -> LF
        i + 1 < s.length && s[i + 1] == '\n' -> CRLF
        else -> CR
      }
    }
  }
}
