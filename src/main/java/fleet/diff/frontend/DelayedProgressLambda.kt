/*
 * A stateless singleton function that draws a compact indeterminate progress bar when invoked with
 * a Noria context.
 */
package fleet.diff.frontend

import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarSize

import noria.NoriaContext

internal object DelayedProgressLambda : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      ProgressBarIndeterminate(size = ProgressBarSize.COMPACT)
    }
  }

}
