// Stand-in for the host toolkit's core: render boundaries, scroll state, focus state and the scroll anchor local.
package noria.ui.core

import androidx.compose.runtime.compositionLocalOf
import noria.NoriaContext
import noria.StateCell
import noria.impl.currentContext

enum class ScrollDirection { VERTICAL }

/** Where a scrollable view stands: its position and the size of its content, in pixels. */
data class ScrollState(val position: Float = 0f, val contentSize: Float = 0f) {
  companion object {
    fun empty() = ScrollState()
  }
}

/** Every render computes everything again, so a boundary renders its content in place. */
fun boundary(content: NoriaContext.() -> Unit) = currentContext.content()

/** Whether the node rendering now, or one inside it, has the focus; writing true focuses it. */
fun focusState(): StateCell<Boolean> {
  val context = currentContext
  return object : StateCell<Boolean> {
    override var value: Boolean
      get() = context.isFocused()
      set(focused) {
        if (focused) context.frame.focusedKey = context.node.key
        else if (context.isFocused()) context.frame.focusedKey = null
      }
  }
}

val LocalScrollPreserverAnchor = compositionLocalOf<Any?> { null }
