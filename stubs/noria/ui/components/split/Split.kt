// Stand-in for the host toolkit's split view: a `split` node with a left and a right pane.
package noria.ui.components.split

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.StateCell
import noria.impl.currentContext
import noria.ui.core.ScrollState

sealed class SplitState {
  abstract val ratio: Float
  data class Ratio(override val ratio: Float) : SplitState()
  data class Proportional(override val ratio: Float) : SplitState()
}

enum class SplitDirection { HORIZONTAL }

class SplitConstraints

data class SplitViewOptions(
  val direction: SplitDirection,
  val startPadding: Dp = 0.dp,
  val endPadding: Dp = 0.dp,
  val dividerDiameter: Dp = 1.dp,
)

fun toolSplitViewOptions(direction: SplitDirection) = SplitViewOptions(direction)

/** A `split` node whose text is the left pane's share and whose payload is the split state. */
fun SplitView(
  state: StateCell<SplitState>,
  leftScroll: StateCell<ScrollState>,
  rightScroll: StateCell<ScrollState>,
  constraints: SplitConstraints,
  options: SplitViewOptions,
  modifier: Modifier,
  left: NoriaContext.() -> Unit,
  right: NoriaContext.() -> Unit,
) {
  currentContext.child("split", state.value.ratio.toString(), modifier) {
    child("pane", "left", content = left)
    child("pane", "right", content = right)
  }.payload = state
}
