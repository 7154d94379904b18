/*
 * Adds one entry to the files tree context menu that runs the diff-two-files action; listOfNotNull
 * drops the entry when actionMenuItem returns null.
 */
package fleet.diff.frontend

import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtender
import fleet.frontend.ui.components.actionMenuItem
import noria.ReadScope
import noria.model.ActionContext

internal class DiffFileContextMenuItemExtender : FilesTreeMenuExtender {
  override fun ReadScope.menuItems(focusAnchor: ActionContext): List<MenuItem> {
    return listOfNotNull(actionMenuItem(DiffActionIds.DiffTwoFiles.id, focusAnchor))
  }
}
