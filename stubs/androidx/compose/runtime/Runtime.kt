// Stand-in for the UI toolkit's state runtime: states, composition locals and the logger; composables are plain functions.
package androidx.compose.runtime

import kotlinx.coroutines.flow.StateFlow
import noria.NoriaContext
import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

interface State<out T> {
  val value: T
}

interface MutableState<T> : State<T> {
  override var value: T
}

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

interface RememberObserver {
  fun onRemembered()
  fun onForgotten()
}

fun <T> NoriaContext.remember(init: () -> T): T = nextSlot(init)

/** The flow's current value, read when the state is read. */
fun <T> StateFlow<T>.collectAsState(): State<T> = object : State<T> {
  override val value: T get() = this@collectAsState.value
}

open class CompositionLocal<T>(private val default: () -> T) {
  internal val provided = ArrayList<T>()
  val current: T get() = if (provided.isEmpty()) default() else provided.last()
}

class ProvidableCompositionLocal<T>(default: () -> T) : CompositionLocal<T>(default) {
  infix fun provides(value: T) = ProvidedValue(this, value)
}

class ProvidedValue<T>(private val local: ProvidableCompositionLocal<T>, private val value: T) {
  internal fun push() { local.provided += value }
  internal fun pop() { local.provided.removeAt(local.provided.lastIndex) }
}

fun <T> compositionLocalOf(default: () -> T) = ProvidableCompositionLocal(default)

/** Renders [content] with the [values] provided; they are withdrawn after it. */
fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: () -> Unit) {
  values.forEach { it.push() }
  try { content() } finally { values.reversed().forEach { it.pop() } }
}

class RuntimeLogger {
  fun error(e: Throwable, message: String) {
    System.err.println("$message: $e")
  }
}

val runtimeLogger = RuntimeLogger()
