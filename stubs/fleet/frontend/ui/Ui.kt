// Stand-in for the host's path presentation: a tooltip with the file's path around some content.
package fleet.frontend.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.record
import fleet.api.FileAddress
import fleet.api.relativePath
import noria.NoriaContext
import noria.impl.currentContext

enum class PathPresentationOptions { UserHomeRelative }

fun withPathTooltip(fileAddress: FileAddress, workspaceRoot: FileAddress?, presentation: PathPresentationOptions, content: NoriaContext.() -> Unit) {
  val path = workspaceRoot?.let { fileAddress.relativePath(it)?.joinToString("/") } ?: fileAddress.toString()
  currentContext.child("tooltip", "", Modifier.record("tooltip", path), content)
}
