// Stand-in for the host's UI toolkit runtime: not a renderer; a rendering context records a tree of nodes.
package noria

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import fleet.kernel.Kernel
import kotlinx.coroutines.launch
import noria.impl.Runtime
import noria.model.ActionContext

/** One recorded node: its kind, its text, the modifier it was given and its children. */
class Node(val kind: String, var text: String = "", val parent: Node? = null, var modifier: Modifier = Modifier) {
  val children = mutableListOf<Node>()
  /** What the host needs to drive this node (a list's state, an editor's data, a gutter widget...). */
  var payload: Any? = null
  /** Where this node sits in the tree; state is kept by it between renders. */
  val key: String = if (parent == null) kind else "${parent.key}/${parent.children.size}:$kind"
  /** The context that rendered this node, so that the host can run its callbacks in it. */
  lateinit var context: NoriaContext
  val ancestors: Sequence<Node> get() = generateSequence(this) { it.parent }
  fun descendants(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.descendants() }
}

/** What lasts between the renders of one view: state slots by place, focus, and pending work. */
class Frame(val actionContext: (Node) -> ActionContext) {
  val slots = HashMap<String, Any?>()
  var focusedKey: String? = null
  /** Set when a render started work on the loop, so the host renders again after settling. */
  var startedWork = false
}

interface ReadScope {
  fun <T> read(cell: StateCell<T>): T = cell.value
}

interface ClosureContext {
  val actionContext: ActionContext
}

class NoriaState internal constructor(private val context: NoriaContext) {
  var scopesProtected = false
  internal fun load(): Any? = context.frame.slots[context.slotKey()]
  internal fun store(value: Any?) { context.frame.slots[context.slotKey()] = value; context.slot++ }
}

/** The rendering context of one node; Box, Row and Column scopes are rendering contexts too. */
open class NoriaContext(val frame: Frame, val node: Node) : ReadScope, ClosureContext, BoxScope, RowScope, ColumnScope {
  init { node.context = this }
  internal var slot = 0
  internal val groups = ArrayList<Int>()
  val noriaState: NoriaState? = NoriaState(this)
  internal fun slotKey() = "${node.key}${groups.joinToString("") { ".$it" }}#$slot"
  override val actionContext: ActionContext get() = frame.actionContext(node)

  private val sites = HashMap<String, Int>()

  /** The key of the slot of a call site (a lambda's class is its call site's), counted within this node. */
  fun siteKey(site: Any): String {
    val name = site.javaClass.name
    val n = sites.merge(name, 1, Int::plus)
    return "${node.key}${groups.joinToString("") { ".$it" }}@$name#$n"
  }

  /** The value kept at [site]'s slot, made by [init] the first time. */
  fun <T> nextSlot(site: Any, init: () -> T): T {
    val key = siteKey(site)
    if (!frame.slots.containsKey(key)) frame.slots[key] = init()
    @Suppress("UNCHECKED_CAST")
    return frame.slots[key] as T
  }

  fun <T> nextSlot(init: () -> T): T = nextSlot(init, init)

  /** Adds a child node and renders [content] into it; composables without receiver render there too. */
  fun child(kind: String, text: String = "", modifier: Modifier = Modifier, content: NoriaContext.() -> Unit = {}): Node {
    val child = Node(kind, text, node, modifier)
    node.children += child
    val context = NoriaContext(frame, child)
    Runtime.rendering(context) { context.content() }
    return child
  }

  /** Renders [body] in a node that stays at the top of its scrolling container while [isSticky]. */
  fun sticky(isSticky: Boolean, body: NoriaContext.() -> Unit) { child(if (isSticky) "sticky" else "box", "", Modifier, body) }

  /** The host's component of class [T], made the first time it is asked for. */
  inline fun <reified T : Any> component(): T = Components.get(T::class.java)

  fun isFocused(): Boolean = frame.focusedKey?.let { it == node.key || it.startsWith(node.key + "/") } ?: false

  fun launchWork(block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) {
    frame.startedWork = true
    Kernel.scope.launch(block = block)
  }
}

interface StateCell<T> {
  var value: T
  fun update(f: (T) -> T) { value = f(value) }
}

class SlotCell<T>(private val frame: Frame, private val key: String) : StateCell<T> {
  @Suppress("UNCHECKED_CAST")
  override var value: T
    get() = frame.slots[key] as T
    set(v) { frame.slots[key] = v }
}

fun <T> NoriaContext.state(init: () -> T): StateCell<T> = stateAt(init, init)

/** A cell kept at [site]'s slot. */
fun <T> NoriaContext.stateAt(site: Any, init: () -> T): StateCell<T> {
  val key = siteKey(site)
  if (!frame.slots.containsKey(key)) frame.slots[key] = init()
  return SlotCell(frame, key)
}

/** A derived cell: reads through [get], writes through [update]. */
fun <T> NoriaContext.state(get: ReadScope.() -> T, update: ((T) -> T) -> Unit): StateCell<T> = object : StateCell<T> {
  override var value: T
    get() = this@state.get()
    set(v) { update { v } }
  override fun update(f: (T) -> T) = update.invoke(f)
}

fun <T> set(cell: StateCell<T>, value: T) { cell.value = value }

fun <T> NoriaContext.remember(init: () -> T): T = nextSlot(init)

/** Renders compute everything again, so a memo is its body's current value. */
fun <T> NoriaContext.memo(body: NoriaContext.() -> T): T = body()

fun NoriaContext.isReadOnly(): Boolean = false

object Components {
  private val instances = HashMap<Class<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(type: Class<T>): T = instances.getOrPut(type) { type.getDeclaredConstructor().newInstance() } as T
}
