/*
 * Hands the delta and focus cell to deltaRenderer with a height of PlaqueHeight plus 6 dp,
 * matching the 6 dp island the expanded sticky plaque draws.
 */
package fleet.diff.frontend

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import noria.NoriaContext
import noria.StateCell

internal class DeltaWithModifierLambda(val deltaRenderer: DeltaRenderer, val delta: Delta, val deltaFocusedElement: StateCell<DeltasViewFocusState?>) : (NoriaContext) -> Unit {
    override fun invoke(withModifier: NoriaContext) {
        deltaRenderer(withModifier, delta, deltaFocusedElement, PlaqueHeight + 6.dp)
    }
}
