// Stand-in for the UI toolkit's rounded shape: corners in Dp or pixels, outlined for a size and direction.
package androidx.compose.foundation.shape

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Corners in the order top start, top end, bottom end, bottom start. */
class RoundedCornerShape internal constructor(private val corners: List<Density.() -> Float>, private val label: String) : Shape {
  /**
   * Radii are used as given: unlike Compose's RoundedCornerShape, this neither clamps them to the
   * size nor returns a plain rectangle when all are zero.
   */
  override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
    val (topStart, topEnd, bottomEnd, bottomStart) = corners.map { CornerRadius(density.it()) }
    val ltr = layoutDirection == LayoutDirection.Ltr
    return Outline.Rounded(RoundRect(Rect(0f, 0f, size.width, size.height),
                                     topLeft = if (ltr) topStart else topEnd, topRight = if (ltr) topEnd else topStart,
                                     bottomRight = if (ltr) bottomEnd else bottomStart, bottomLeft = if (ltr) bottomStart else bottomEnd))
  }

  override fun toString() = label
}

fun RoundedCornerShape(size: Dp) = RoundedCornerShape(size, size, size, size)

fun RoundedCornerShape(topStart: Dp = 0.dp, topEnd: Dp = 0.dp, bottomEnd: Dp = 0.dp, bottomStart: Dp = 0.dp): RoundedCornerShape {
  val corners = listOf(topStart, topEnd, bottomEnd, bottomStart)
  return RoundedCornerShape(corners.map { { it.toPx() } }, "rounded(${corners.toSet().singleOrNull() ?: corners.joinToString()})")
}

fun RoundedCornerShape(topStart: Float = 0f, topEnd: Float = 0f, bottomEnd: Float = 0f, bottomStart: Float = 0f): RoundedCornerShape {
  val corners = listOf(topStart, topEnd, bottomEnd, bottomStart)
  return RoundedCornerShape(corners.map { { it } }, "rounded(${corners.joinToString { "${it}px" }})")
}
