/*
 * Bundles the displayed items with the view state they share.
 */
package fleet.diff.frontend

data class DeltasViewModel<D>(
  val items: List<D>,
  val state: DeltasViewState,
)
