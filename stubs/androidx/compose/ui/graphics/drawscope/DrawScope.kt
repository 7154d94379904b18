// Stand-in for the UI toolkit's draw scope: drawing code computes its figures; there is no canvas to paint.
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density

interface DrawScope : Density {
  val size: Size
  fun drawPath(path: Path, color: Color) {}
}

inline fun DrawScope.translate(left: Float = 0f, top: Float = 0f, block: DrawScope.() -> Unit) = block()
