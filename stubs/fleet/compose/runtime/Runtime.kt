// Stand-in for the host toolkit's cells: a cell's value is computed again at every render.
package fleet.compose.runtime

import androidx.compose.runtime.State
import noria.NoriaContext
import noria.impl.currentContext

class ComposeCell<T>(override val value: T) : State<T>

fun <T> rememberCell(body: NoriaContext.() -> T): ComposeCell<T> = ComposeCell(currentContext.body())

/** Renders compute everything again, so the [keys] never hold a stale value back. */
fun <T> rememberCell(vararg keys: Any?, body: NoriaContext.() -> T): ComposeCell<T> = rememberCell(body)

fun <T> CellConsumer(cell: ComposeCell<T>, content: NoriaContext.(State<T>) -> Unit) = currentContext.content(cell)
