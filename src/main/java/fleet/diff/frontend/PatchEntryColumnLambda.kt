/*
 * Column content for one patch entry: an optional spacer as tall as the plaque, then the patch
 * entry view.
 */
package fleet.diff.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import noria.NoriaContext
import noria.StateCell

internal class PatchEntryColumnLambda(
  private val deltaPlaqueHeight: Dp,
  private val patchEntry: PatchEntry,
  private val focusedElement: StateCell<DeltasViewFocusState?>,
) : (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    with(scope as NoriaContext) {
      // Dp.Unspecified means there is no plaque offset, so no spacer is added and the entry starts
      // at the top of the column.
      if (deltaPlaqueHeight != Dp.Unspecified) {
        Spacer(Modifier.height(deltaPlaqueHeight))
      }
      patchEntryView(patchEntry, focusedElement)
    }
  }
}
