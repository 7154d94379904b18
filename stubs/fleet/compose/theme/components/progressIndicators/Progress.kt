// Stand-in for the host toolkit's progress indicators: a `progress` node.
package fleet.compose.theme.components.progressIndicators

import androidx.compose.ui.Modifier
import noria.impl.currentContext

enum class ProgressBarSize { COMPACT }

fun ProgressBarIndeterminate(size: ProgressBarSize = ProgressBarSize.COMPACT, modifier: Modifier = Modifier) {
  currentContext.child("progress", "", modifier)
}
