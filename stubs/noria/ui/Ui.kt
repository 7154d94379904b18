// Stand-in for the host toolkit's modifier wrapper: a `box` node that carries the modifier around its content.
package noria.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.currentContext

fun NoriaContext.withModifier(modifier: Modifier, content: NoriaContext.() -> Unit) {
  child("box", "", modifier, content)
}

fun withModifier(modifier: Modifier, content: NoriaContext.() -> Unit) = currentContext.withModifier(modifier, content)
