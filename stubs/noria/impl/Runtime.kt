// Stand-in for the host's UI toolkit runtime internals: the context rendering now, scopes and closures.
package noria.impl

import noria.NoriaContext
import noria.NoriaState

object Runtime {
  var current: NoriaContext? = null

  fun <T> rendering(context: NoriaContext, body: () -> T): T {
    val previous = current
    current = context
    try { return body() } finally { current = previous }
  }

  fun enterScope(context: NoriaContext, id: Int) { context.groups += id }
  fun exitScope(context: NoriaContext) { context.groups.removeAt(context.groups.lastIndex) }
  fun <F> closure(captured: Array<Any?>, function: F): F = function
}

fun NoriaState.loadAny(): Any? = load()
fun NoriaState.storeAny(value: Any?) = store(value)

/** The context rendering now, for composables called without a receiver. */
val currentContext: NoriaContext get() = Runtime.current ?: error("no view is rendering")
