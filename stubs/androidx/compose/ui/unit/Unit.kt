// Stand-in for the UI toolkit's units: Dp, its offsets and sizes, and a density that turns Dp into pixels.
package androidx.compose.ui.unit

@JvmInline
value class Dp(val value: Float) {
  operator fun plus(other: Dp) = Dp(value + other.value)
  override fun toString() = when {
    value.isNaN() -> "Dp.Unspecified"
    value % 1f == 0f -> "${value.toInt()}.dp"
    else -> "$value.dp"
  }
  companion object {
    val Unspecified = Dp(Float.NaN)
  }
}

val Int.dp: Dp get() = Dp(toFloat())
val Float.dp: Dp get() = Dp(this)

data class DpOffset(val x: Dp, val y: Dp) {
  companion object {
    val Zero = DpOffset(0.dp, 0.dp)
  }
}

data class DpSize(val width: Dp, val height: Dp)

enum class LayoutDirection { Ltr, Rtl }

interface Density {
  val density: Float
  fun Dp.toPx(): Float = value * density
}

fun Density(density: Float): Density = object : Density {
  override val density = density
}
