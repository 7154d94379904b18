// Stand-in for the UI toolkit's alignments and z-order modifier: recorded by name.
package androidx.compose.ui

class Alignment private constructor(private val name: String) {
  class Vertical internal constructor(private val name: String) {
    override fun toString() = name
  }

  override fun toString() = name

  companion object {
    val CenterEnd = Alignment("CenterEnd")
    val CenterVertically = Vertical("CenterVertically")
    val Bottom = Vertical("Bottom")
  }
}

fun Modifier.zIndex(zIndex: Float): Modifier = record("zIndex", zIndex)
