// Stand-in for the host toolkit's overlay host: an `overlay` node whose payload is its key.
package fleet.compose.theme.overlay

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.currentContext

fun OverlayHost(key: Any, modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  currentContext.child("overlay", "", modifier, content).payload = key
}
