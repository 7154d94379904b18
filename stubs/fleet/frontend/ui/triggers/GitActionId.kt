// Stand-in for the host's VCS action ids.
package fleet.frontend.ui.triggers

import noria.model.ActionId

enum class GitActionId {
  GitGotoNextChangeInFile, GitGotoPreviousChangeInFile, GitInterlineToolbarRevert, GitInterlineToolbarShowDiff, GitInterlineToolbarClose;
  val id: ActionId get() = ActionId(name)
}
