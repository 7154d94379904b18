/*
 * An immutable snapshot of deltas view state in which each change returns a copy and expansion
 * lives in a persistent map keyed by file.
 */
package fleet.diff.frontend

import fleet.api.FileAddress

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentHashMap

data class DeltasViewStateData(
  val expanded: PersistentMap<FileAddress, Boolean> = persistentMapOf(),
  val scrollTo: FileAddress? = null,
  val focus: DeltasViewFocusState? = null,
) {
  /**
   * Marks each given file as expanded and sets the scroll target to the first one. An empty
   * collection gives an empty map and no scroll target.
   */
  constructor(expanded: Collection<FileAddress>) : this(expanded = expanded.associateWith { true }.toPersistentHashMap(),
                                                        scrollTo = expanded.firstOrNull())

  constructor(expanded: ExpandedMapState) : this(expanded = expanded.keys,
                                                 scrollTo = expanded.scrollTo,
                                                 focus = null)

  fun expand(files: Collection<FileAddress>): DeltasViewStateData {
    // Existing entries are kept or overwritten with true. The scroll target moves to the first new
    // file, or becomes null when files is empty.
    return copy(expanded = expanded.putAll(files.associateWith { true }), scrollTo = files.firstOrNull())
  }

  /**
   * Unlike the ExpandedMapState constructor, which resets focus to null, this keeps the current
   * focus.
   */
  fun setExpanded(state: ExpandedMapState): DeltasViewStateData =
    copy(expanded = state.keys, scrollTo = state.scrollTo)

  fun asExpandedMap(): ExpandedMapState = ExpandedMapState(expanded, scrollTo)
}
