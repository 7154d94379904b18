// Stand-in for the UI toolkit's geometry: points, sizes and rectangles in pixels.
package androidx.compose.ui.geometry

/**
 * A data class here, printing x= and y=, unlike Compose's packed Offset.
 */
data class Offset(val x: Float, val y: Float) {
  companion object {
    val Zero = Offset(0f, 0f)
  }
}

data class Size(val width: Float, val height: Float)

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  constructor(offset: Offset, size: Size) : this(offset.x, offset.y, offset.x + size.width, offset.y + size.height)
}

data class CornerRadius(val x: Float, val y: Float = x) {
  companion object {
    val Zero = CornerRadius(0f)
  }
}

data class RoundRect(
  val rect: Rect,
  val topLeft: CornerRadius = CornerRadius.Zero,
  val topRight: CornerRadius = CornerRadius.Zero,
  val bottomRight: CornerRadius = CornerRadius.Zero,
  val bottomLeft: CornerRadius = CornerRadius.Zero,
)
