// Stand-in for the UI toolkit's graphics: named colours, shapes, outlines and paths (computed, never painted).
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** A colour known by its readable name, e.g. the theme key it came from. */
data class Color(val name: String) {
  override fun toString() = name
}

fun Color.compositeOver(background: Color) = Color("$name over ${background.name}")

sealed class Outline {
  data class Rectangle(val rect: Rect) : Outline()
  data class Rounded(val roundRect: RoundRect) : Outline()
}

interface Shape {
  fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline
}

val RectangleShape: Shape = object : Shape {
  override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density) =
    Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
  override fun toString() = "rectangle"
}

enum class PathOperation { Difference }

/** The figures a path is made of; an operation replaces them with the combination it describes. */
class Path {
  val figures = mutableListOf<Any>()
  fun addRect(rect: Rect) { figures += rect }
  fun addRoundRect(roundRect: RoundRect) { figures += roundRect }
  fun op(path1: Path, path2: Path, operation: PathOperation): Boolean {
    val combined = Triple(path1.figures.toList(), operation, path2.figures.toList())
    figures.clear()
    figures += combined
    return true
  }
}

fun DrawScope.drawOutline(outline: Outline, color: Color) = drawPath(Path().apply {
  when (outline) {
    is Outline.Rectangle -> addRect(outline.rect)
    is Outline.Rounded -> addRoundRect(outline.roundRect)
  }
}, color)
