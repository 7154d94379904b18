// Stand-in for the host's file tree context-menu extension point.
package fleet.frontend.filetree.extension.internal

import fleet.compose.theme.components.MenuItem
import fleet.kernel.plugins.ContributionScope
import noria.ReadScope
import noria.model.ActionContext

interface FilesTreeMenuExtender {
  fun ReadScope.menuItems(focusAnchor: ActionContext): List<MenuItem>
}

fun ContributionScope.filesTreeMenuExtender(extender: FilesTreeMenuExtender) {
  contributions += extender
}
