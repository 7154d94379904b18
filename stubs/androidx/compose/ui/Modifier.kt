// Stand-in for the UI toolkit's modifier chain: elements that carry behaviour keep their callbacks; the rest only record.
package androidx.compose.ui

import noria.ClosureContext
import noria.model.Action
import noria.model.DataKey

interface Modifier {
  val elements: List<Element>

  infix fun then(other: Modifier): Modifier =
    if (other.elements.isEmpty()) this else Chain(elements + other.elements)

  /** One link of the chain; [label] is what the host prints of it, empty for nothing. */
  interface Element : Modifier {
    val label: String get() = ""
    override val elements: List<Element> get() = listOf(this)
  }

  companion object : Modifier {
    override val elements: List<Element> get() = emptyList()
  }
}

private class Chain(override val elements: List<Modifier.Element>) : Modifier

/** A drawing or layout element: it only records its name and arguments. */
class Recorded(override val label: String) : Modifier.Element

fun Modifier.record(name: String, vararg args: Any?): Modifier =
  then(Recorded(if (args.isEmpty()) name else args.joinToString(", ", "$name(", ")")))

class ActionsElement(val actions: List<Action>) : Modifier.Element {
  override val label get() = actions.joinToString(", ", "actions(", ")") { it.title }
}

class ClickElement(val onClick: ClosureContext.() -> Unit) : Modifier.Element {
  override val label get() = "clickable"
}

class FocusDataElement(val data: () -> Map<DataKey<*>, Any?>) : Modifier.Element

class HoverElement(val onHover: (Boolean) -> Unit) : Modifier.Element
