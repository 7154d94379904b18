// Stand-in for the UI toolkit's interaction source: it knows whether the host hovers its node.
package androidx.compose.foundation.interaction

import androidx.compose.runtime.State
import noria.NoriaContext

class MutableInteractionSource {
  internal var hovered = false
}

fun MutableInteractionSource.noriaCollectIsHoveredAsState(context: NoriaContext): State<Boolean> = object : State<Boolean> {
  override val value: Boolean get() = hovered
}
