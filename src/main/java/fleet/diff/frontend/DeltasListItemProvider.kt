/*
 * Builds the ListItem at an index of the model's deltas. It resolves the expanded state, picks a
 * height key and supplies DeltaListItemContent as the content.
 */
package fleet.diff.frontend

import fleet.frontend.FeatureFlags
import noria.ReadScope
import noria.impl.Runtime
import noria.ui.components.list.ListItem

internal class DeltasListItemProvider(
  private val model: DeltasViewModel<out Delta>,
  private val plaqueRenderer: DeltaPlaqueRenderer,
  private val deltaRenderer: DeltaRenderer,
) : (ReadScope, Int) -> ListItem {

  override fun invoke(scope: ReadScope, index: Int): ListItem {
    val delta = model.items[index]
    val path = delta.path
    // Rows default to expanded when the feature flag is on or the list holds exactly one delta.
    // For example, with the flag off, one item gives true and three items give false.
    val defaultExpanded = FeatureFlags.expandGitDiffByDefault || model.items.size == 1
    val expanded = model.state.getExpanded(path, defaultExpanded)
    // collapsed items share one height key
    val key = if (expanded) path else CollapsedDeltaHeightKey

    return ListItem(
      path,
      delta,
      key,
      content = Runtime.closure(
        arrayOf<Any?>(delta, expanded, model, plaqueRenderer, deltaRenderer, path),
        DeltaListItemContent(
          delta = delta,
          expanded = expanded,
          model = model,
          plaqueRenderer = plaqueRenderer,
          deltaRenderer = deltaRenderer,
          path = path
        ),
      ),
    )
  }

}
