/*
 * Stores the negation of the expanded flag captured when the row was built, for this path.
 */
package fleet.diff.frontend

import fleet.api.FileAddress
import noria.ClosureContext

internal class DeltaViewToggleCallback(
  private val model: DeltasViewModel<out Delta>,
  private val path: FileAddress,
  private val expanded: Boolean,
) : (ClosureContext) -> Unit {

  override fun invoke(closureContext: ClosureContext) {
    model.state.updateExpanded(path, !expanded)
  }

}
