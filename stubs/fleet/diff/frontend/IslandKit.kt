// Stand-in for the host's island kit (islands, cells, skeleton cards: each only records a node) and its scrollbar kit (sizes, style).
package fleet.diff.frontend

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Delayed
import noria.NoriaContext

/** The island kit's entry: the theme its islands are drawn with. */
class IslandkitEntry<M>(val theme: fleet.compose.theme.Theme = fleet.compose.theme.theme)

/** An island below a band of [plaqueHeight] filled with [spaceBackground]. */
fun NoriaContext.IslandWithTopSpace(plaqueHeight: Dp, spaceBackground: Color, content: NoriaContext.() -> Unit) {
  child("island", "", Modifier, content)
}

fun NoriaContext.UnborderedIsland(content: NoriaContext.() -> Unit) {
  child("island", "", Modifier, content)
}

fun NoriaContext.TextCell(content: NoriaContext.() -> Unit) {
  child("cell", "", Modifier, content)
}

/** Stands in for a card whose content is not there yet: a progress bar after a delay. */
fun NoriaContext.IslandKitSkeletonCard(title: String?, modifier: Modifier) {
  child("skeleton", title ?: "loading", modifier) { Delayed(DelayedProgressLambda) }
}

object Sizes {
  object Scrollbar {
    fun getValue(): Dp = 4.dp
  }
}

fun rememberVerticalScrollbarStyle() = ScrollbarStyle(thickness = 8.dp, padding = 2.dp, shape = RoundedCornerShape(4.dp))

/** Keeps the scrollbar's thumb shown, not only while the tree scrolls. */
class StableScrollbarThumbVisibilityProvider
