/*
 * Contract for the view state of a deltas list: cells for list, focus and scroll state, per-file
 * expansion flags, and an optional scroll target.
 */
package fleet.diff.frontend

import fleet.api.FileAddress

import noria.StateCell
import noria.ui.components.list.ListState
import noria.ui.core.ScrollState

interface DeltasViewState {
  fun listState(): StateCell<ListState>
  fun focusState(): StateCell<DeltasViewFocusState?>
  fun scrollState(): StateCell<ScrollState>
  fun getExpandedCount(): Int
  fun getExpanded(path: FileAddress, defaultValue: Boolean): Boolean
  fun updateExpanded(path: FileAddress, expanded: Boolean)
  fun getScrollTo(): FileAddress?
  fun updateScrollTo(value: FileAddress?)
}
