// Stand-in for the host toolkit's list view: a `list` node with one `item` node an item; the host moves its cursor.
package noria.ui.components.list

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.ReadScope
import noria.StateCell
import noria.impl.currentContext
import noria.model.components.ScrollKind
import noria.ui.core.ScrollState

/** The list's cursor (null: none) and whether the list has the focus. */
data class ListState(val cursor: Int? = null, val focused: Boolean = false)

class ListItem(val key: Any, val value: Any?, val heightKey: Any?, val content: (NoriaContext, ListItemOpts) -> Unit)

class ListItemOpts(private val cursor: Boolean, private val focused: Boolean) {
  fun isCursor() = cursor
  fun isFocused() = focused
}

sealed interface ListViewLayoutStrategy {
  data class EagerHeightKeyApproximation(val enabled: Boolean) : ListViewLayoutStrategy
}

data class ListViewOptions(
  val overscroll: Overscroll,
  val plaqueUnsticking: Boolean,
  val layoutStrategy: ListViewLayoutStrategy,
  val itemSpacing: Dp,
) {
  enum class Overscroll { Full }
}

fun defaultListItemSpacing(): Dp = 0.dp

/** The host moves the cursor by writing a new [ListState] into [listState]. */
class ListModel(val itemCount: Int, val listState: StateCell<ListState>, val options: ListViewOptions, val content: (ReadScope, Int) -> ListItem) {
  internal var scrollTarget: Any? = null
}

fun listModel(itemCount: Int, listState: StateCell<ListState>, listOptions: ListViewOptions, content: (ReadScope, Int) -> ListItem) =
  ListModel(itemCount, listState, listOptions, content)

/** Asks the list view to bring the item with [key] into view. */
fun ListModel.scrollTo(key: Any, kind: ScrollKind, fallbackKind: ScrollKind, animated: Boolean, force: Boolean) {
  scrollTarget = key
}

/** A `list` node whose payload is the model; a pending scroll target moves [listState] to that item's index. */
fun listView(model: ListModel, modifier: Modifier = Modifier, listState: StateCell<ScrollState>, skeleton: Boolean = false) {
  val state = model.listState.value
  currentContext.child("list", "", modifier) {
    val items = (0 until model.itemCount).map { model.content(this, it) }
    val target = items.indexOfFirst { it.key == model.scrollTarget }
    if (target >= 0) listState.value = listState.value.copy(position = target.toFloat())
    items.forEachIndexed { index, item ->
      child("item") { item.content(this, ListItemOpts(state.cursor == index, state.focused)) }
    }
  }.payload = model
}
