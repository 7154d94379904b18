// Stand-in for the host's undo service: the files one global undo step changed.
package fleet.api.workspace.document

import fleet.api.FileAddress
import fleet.common.undo.ServiceKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class UndoApi {
  class PatchDelta(val path: FileAddress?, val oldText: String?, val newText: String?)

  private val steps = HashMap<Pair<String, String>, List<PatchDelta>>()

  /** Records the deltas of one step, as the host does when the user edits several files at once. */
  fun record(userId: String, globalUndoLogRef: String, deltas: List<PatchDelta>) { steps[userId to globalUndoLogRef] = deltas }

  fun getGlobalPatch(userId: String, globalUndoLogRef: String): Flow<PatchDelta> =
    steps[userId to globalUndoLogRef].orEmpty().asFlow()

  companion object : ServiceKey<UndoApi>
}
