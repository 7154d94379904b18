// Stand-in for the host toolkit's text links: a link the host can click.
package noria.ui.text

import androidx.compose.ui.ClickElement
import androidx.compose.ui.Modifier
import noria.ClosureContext
import noria.impl.currentContext
import noria.ui.components.editor.TextSpec

/** A `link` node carrying its click. */
fun Link(text: String, spec: TextSpec? = null, onClick: ClosureContext.() -> Unit) {
  currentContext.child("link", text, Modifier.then(ClickElement(onClick)))
}
