// Stand-in for the host's UI components: action buttons, action menu items, focusable frames.
package fleet.frontend.ui.components

import androidx.compose.ui.ClickElement
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.MenuItem
import fleet.frontend.Host
import noria.ClosureContext
import noria.NoriaContext
import noria.ReadScope
import noria.impl.currentContext
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ThemeKey
import noria.model.actionsAround

/** A button that performs the action with [action]'s id among those its node's ancestors offer. */
fun ActionGhostButton(
  action: ActionId,
  style: ButtonStyle,
  icon: ThemeKey<String>? = null,
  text: String? = null,
  modifier: Modifier = Modifier,
  transform: ClosureContext.(ActionContext) -> ActionContext = { it },
) {
  val context = currentContext
  context.child("button", text ?: icon?.name ?: action.id, modifier.then(ClickElement {
    val actionContext = transform(actionContext)
    actionContext.node?.let { node -> actionsAround(node).firstOrNull { it.id == action }?.perform(actionContext) }
  }))
}

/** The menu item of the registered action [id], when the anchor's data meets what it requires. */
fun ReadScope.actionMenuItem(id: ActionId, focusAnchor: ActionContext): MenuItem? {
  val action = Host.actions.firstOrNull { it.id == id } ?: return null
  val presentation = action.present(focusAnchor) ?: return null
  return MenuItem(presentation.name) { action.perform(focusAnchor) }
}

fun NoriaContext.confirmationProtectedFocusable(name: String, shape: Shape, content: NoriaContext.() -> Unit) {
  child("focusable", "", Modifier, content)
}
