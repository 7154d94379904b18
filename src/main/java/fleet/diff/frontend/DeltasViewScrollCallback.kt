/*
 * Carries out a pending scroll request from the model's state, then clears it so that each request
 * runs once.
 */
package fleet.diff.frontend

import noria.NoriaContext
import noria.isReadOnly
import noria.model.components.ScrollKind
import noria.ui.components.list.ListModel
import noria.ui.components.list.scrollTo

internal class DeltasViewScrollCallback(
  private val model: DeltasViewModel<out Delta>,
  private val listModel: ListModel,
  private val optimizedForManyExpandedItems: Boolean,
) : (NoriaContext) -> Unit {

  override fun invoke(context: NoriaContext) {
    val scrollTo = model.state.getScrollTo()
    // A read-only context leaves the request pending, so a later writable call still scrolls.
    if (scrollTo != null && !context.isReadOnly()) {
      listModel.scrollTo(
        scrollTo,
        ScrollKind.Smallest,
        ScrollKind.Exact,
        !optimizedForManyExpandedItems,
        true,
      )
      model.state.updateScrollTo(null)
    }
  }
}
