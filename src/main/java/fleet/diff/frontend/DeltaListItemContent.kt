/*
 * Renders one delta row by passing deltaView the delta, its expanded flag, the model's focus
 * state, both renderers and a toggle callback that writes this path's expanded state back into the
 * model.
 */
package fleet.diff.frontend

import fleet.api.FileAddress
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal class DeltaListItemContent(
  private val delta: Delta,
  private val expanded: Boolean,
  private val model: DeltasViewModel<out Delta>,
  private val plaqueRenderer: DeltaPlaqueRenderer,
  private val deltaRenderer: DeltaRenderer,
  private val path: FileAddress,
) : (NoriaContext, ListItemOpts) -> Unit {

  override fun invoke(context: NoriaContext, listItemOpts: ListItemOpts) {
    Runtime.enterScope(context, 37)
    // The closure's capture array holds the same model, path and expanded values that are given to
    // DeltaViewToggleCallback.
    context.deltaView(
      delta,
      expanded,
      model.state.focusState(),
      plaqueRenderer,
      deltaRenderer,
      listItemOpts,
      Runtime.closure(
        arrayOf<Any?>(model, path, expanded),
        DeltaViewToggleCallback(
          model = model,
          path = path,
          expanded = expanded,
        ),
      ),
    )
    Runtime.exitScope(context)
  }

}
