/*
 * Performs the chunk toggle by calling toggleExpanded with the context it was built with; the
 * PerformScope is not used.
 */
package fleet.diff.frontend

import noria.ClosureContext
import noria.NoriaContext
import noria.model.PerformScope

internal class DeltaActionsModifierToggleCallback(
  private val toggleExpanded: (ClosureContext) -> Unit,
  private val context: NoriaContext,
) : (PerformScope) -> Unit {

  override fun invoke(scope: PerformScope) {
    toggleExpanded(context)
  }

}
