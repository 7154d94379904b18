// Stand-in for the UI toolkit's foundation: background, focus group and hover modifiers, and the scrollbar node.
package androidx.compose.foundation

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.HoverElement
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.record
import androidx.compose.ui.unit.Dp
import noria.StateCell
import noria.impl.currentContext
import noria.ui.core.ScrollState

fun Modifier.background(color: Color, shape: Shape = RectangleShape): Modifier =
  if (shape == RectangleShape) record("background", color) else record("background", color, shape)

fun Modifier.focusGroup(): Modifier = record("focusGroup")

/** The host hovers the node: the source then reads as hovered. */
fun Modifier.hoverable(interactionSource: MutableInteractionSource): Modifier =
  then(HoverElement { interactionSource.hovered = it })

data class ScrollbarStyle(val thickness: Dp, val padding: Dp, val shape: Shape)

class ScrollbarAdapter(val scrollState: StateCell<ScrollState>)

fun rememberScrollbarAdapter(scrollState: StateCell<ScrollState>) = ScrollbarAdapter(scrollState)

/** A `scrollbar` node; its payload is the adapter, whose scroll state it follows. */
fun VerticalScrollbar(adapter: ScrollbarAdapter, modifier: Modifier = Modifier, style: ScrollbarStyle, thumbVisibility: Any? = null) {
  currentContext.child("scrollbar", "", modifier).payload = adapter
}
