// Stand-in for the UI toolkit's layouts: Box, Row, Column and Spacer add nodes; layout modifiers only record.
package androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.record
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.impl.currentContext

interface BoxScope {
  fun Modifier.matchParentSize(): Modifier = record("matchParentSize")
  fun Modifier.align(alignment: Alignment): Modifier = record("align", alignment)
}

interface RowScope {
  /**
   * fill is ignored and not recorded; in Compose, fill = false lets the child take less than its
   * weighted share.
   */
  fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = record("weight", weight)
}

interface ColumnScope

object Arrangement {
  class Spaced internal constructor(val space: Dp)
  fun spacedBy(space: Dp) = Spaced(space)
}

enum class IntrinsicSize { Max }

/**
 * propagateMinConstraints is ignored here; Compose's Box passes its minimum constraints on to the
 * content when it is true.
 */
fun NoriaContext.Box(modifier: Modifier = Modifier, propagateMinConstraints: Boolean = false, content: NoriaContext.() -> Unit = {}) {
  child("box", "", modifier, content)
}

fun Box(modifier: Modifier = Modifier, propagateMinConstraints: Boolean = false, content: NoriaContext.() -> Unit = {}) =
  currentContext.Box(modifier, propagateMinConstraints, content)

fun NoriaContext.Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement.Spaced? = null,
  verticalAlignment: Alignment.Vertical? = null,
  propagateMinConstraints: Boolean = false,
  content: NoriaContext.() -> Unit,
) {
  // Arrangement and alignment go unused here; Compose's Row places its children by them.
  child("row", "", modifier, content)
}

fun Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement.Spaced? = null,
  verticalAlignment: Alignment.Vertical? = null,
  propagateMinConstraints: Boolean = false,
  content: NoriaContext.() -> Unit,
) = currentContext.Row(modifier, horizontalArrangement, verticalAlignment, propagateMinConstraints, content)

fun Column(modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  currentContext.child("column", "", modifier, content)
}

fun Spacer(modifier: Modifier = Modifier) {
  currentContext.child("spacer", "", modifier)
}

fun Modifier.fillMaxSize(): Modifier = record("fillMaxSize")
fun Modifier.fillMaxHeight(): Modifier = record("fillMaxHeight")
fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = if (fraction == 1f) record("fillMaxWidth") else record("fillMaxWidth", fraction)
fun Modifier.wrapContentHeight(align: Alignment.Vertical = Alignment.CenterVertically): Modifier = record("wrapContentHeight", align)
fun Modifier.height(height: Dp): Modifier = record("height", height)
fun Modifier.height(intrinsicSize: IntrinsicSize): Modifier = record("height", intrinsicSize)
fun Modifier.width(width: Dp): Modifier = record("width", width)
fun Modifier.size(width: Dp, height: Dp): Modifier = record("size", width, height)
fun Modifier.offset(x: Dp = 0.dp, y: Dp = 0.dp): Modifier = record("offset", x, y)
fun Modifier.padding(all: Dp): Modifier = record("padding", all)
fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier = record("padding", horizontal, vertical, horizontal, vertical)
fun Modifier.padding(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): Modifier = record("padding", start, top, end, bottom)
