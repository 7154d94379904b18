/*
 * Sets the label of the chunk expand action from the expanded flag and makes performing it run
 * DeltaActionsModifierToggleCallback.
 */
package fleet.diff.frontend

import noria.ClosureContext
import noria.NoriaContext
import noria.model.PresenterScope

internal class DeltaActionsModifierExpandCallback(
  private val expanded: Boolean,
  private val toggleExpanded: (ClosureContext) -> Unit,
  private val context: NoriaContext,
) : (PresenterScope) -> Unit {

  override fun invoke(scope: PresenterScope) {
    // The label names the action a click will take, which is the opposite of the current state.
    scope.name = if (expanded) "Collapse Chunk" else "Expand Chunk"
    scope.callback(DeltaActionsModifierToggleCallback(toggleExpanded, context))
  }

}
