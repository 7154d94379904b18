// Stand-in for the host's UI model: theme keys, the editor colour scheme, and actions with their triggers.
package noria.model

import fleet.kernel.Kernel
import kotlinx.coroutines.CoroutineScope
import noria.ClosureContext
import noria.Node
import noria.model.components.editor.TextAttributesKey

/** A key of the theme; the theme gives one value a key. */
class ThemeKey<T>(val name: String) {
  override fun toString() = name
}

object EditorScheme {
  val diffAdded = TextAttributesKey("diffAdded")
  val diffAddedEmpty = TextAttributesKey("diffAddedEmpty")
  val diffAddedWord = TextAttributesKey("diffAddedWord")
  val diffDeleted = TextAttributesKey("diffDeleted")
  val diffDeletedEmpty = TextAttributesKey("diffDeletedEmpty")
  val diffDeletedWord = TextAttributesKey("diffDeletedWord")
  val diffModified = TextAttributesKey("diffModified")
  val diffModifiedOriginal = TextAttributesKey("diffModifiedOriginal")
  val diffModifiedWord = TextAttributesKey("diffModifiedWord")
  val text = TextAttributesKey("text")
  val transparent = TextAttributesKey("transparent")
}

@get:JvmName("editorSchemeValue")
val editorScheme: EditorScheme get() = EditorScheme
fun getEditorScheme(): EditorScheme = EditorScheme

data class ActionId(val id: String)

enum class CommonTrigger { Open, Toggle, Confirm, ClosePopup, Cancel }

enum class Propagate { CONTINUE, STOP }

/** Data an action reads: what the focused nodes offer, and what the host adds (its window). */
open class DataKey<T>(val name: String) {
  override fun toString() = name
}

/** Where an action runs: the node it was found on and the data its ancestors' focus data give. */
class ActionContext(val node: Node?, val data: Map<DataKey<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = data[key] as T?
}

class Requirement<T>(val key: DataKey<T>) {
  internal var current: T? = null
  val value: T get() = current ?: error("$key is not available")
}

class PerformScope(override val actionContext: ActionContext, val coroutineScope: CoroutineScope) : ClosureContext

class PresenterScope(var name: String) {
  internal var perform: (PerformScope.() -> Unit)? = null
  fun callback(body: PerformScope.() -> Unit) { perform = body }
}

class Action(
  val id: ActionId,
  val title: String,
  val triggers: List<CommonTrigger>,
  val requirements: List<Requirement<*>>,
  private val perform: (PerformScope.() -> Unit)?,
  private val presenter: (PresenterScope.() -> Unit)?,
) {
  /** The presentation in [context]: its name and what it does, or null when a required datum is missing. */
  fun present(context: ActionContext): PresenterScope? {
    if (requirements.any { context.data[it.key] == null }) return null
    @Suppress("UNCHECKED_CAST")
    requirements.forEach { (it as Requirement<Any?>).current = context.data[it.key] }
    val scope = PresenterScope(title).also { it.perform = perform }
    presenter?.invoke(scope)
    return scope.takeIf { it.perform != null }
  }

  fun perform(context: ActionContext): Boolean {
    val presentation = present(context) ?: return false
    presentation.perform!!.invoke(PerformScope(context, Kernel.scope))
    return true
  }
}

class ActionBuilder internal constructor() {
  internal val triggers = mutableListOf<CommonTrigger>()
  internal val requirements = mutableListOf<Requirement<*>>()
  internal var perform: (PerformScope.() -> Unit)? = null
  internal var presenter: (PresenterScope.() -> Unit)? = null
  fun shortcut(trigger: CommonTrigger) { triggers += trigger }
  fun <T> required(key: DataKey<T>): Requirement<T> = Requirement(key).also { requirements += it }
  fun callback(body: PerformScope.() -> Unit) { perform = body }
  fun dynamic(body: PresenterScope.() -> Unit) { presenter = body }
}

fun buildAction(id: ActionId, title: String, body: ActionBuilder.() -> Unit = {}): Action =
  ActionBuilder().apply(body).let { Action(id, title, it.triggers, it.requirements, it.perform, it.presenter) }

/** The actions that the nodes from [node] up to the root offer, nearest first. */
fun actionsAround(node: Node): List<Action> =
  node.ancestors.flatMap { n -> n.modifier.elements.filterIsInstance<androidx.compose.ui.ActionsElement>().flatMap { it.actions } }.toList()

/** Performs the nearest action bound to [trigger]; false when none is there. */
fun ActionContext.performAction(trigger: CommonTrigger): Boolean {
  val from = node ?: return false
  return actionsAround(from).firstOrNull { trigger in it.triggers }?.perform(this) ?: false
}
