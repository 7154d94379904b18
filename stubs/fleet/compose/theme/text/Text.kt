// Stand-in for the host toolkit's text styles: paragraph style, decoration and matchers of text.
package fleet.compose.theme.text

data class NoriaParagraphStyle(val maxLines: Int) {
  companion object {
    val oneLine = NoriaParagraphStyle(1)
  }
}

data class NoriaTextDecoration(val position: Position) {
  enum class Position { THROUGH }
}

object TextMatching {
  /** Finds the fragments of a text that match what the user searches. */
  fun interface Matcher {
    fun match(text: String): List<IntRange>
  }
}
