// Stand-in for the host toolkit's clickable and scroll containers.
package noria.ui.components

import androidx.compose.ui.ClickElement
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.impl.currentContext
import noria.model.Propagate
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState

/** A `clickable` node carrying [onClick]. */
fun NoriaContext.clickable(onClick: ClosureContext.() -> Unit, propagate: Propagate = Propagate.STOP, content: NoriaContext.() -> Unit) {
  child("clickable", "", ClickElement(onClick), content)
}

/** A `scroll` node whose payload is its scroll state. */
fun scroll(direction: ScrollDirection, scrollState: StateCell<ScrollState>, content: NoriaContext.() -> Unit) {
  currentContext.child("scroll", "", content = content).payload = scrollState
}
