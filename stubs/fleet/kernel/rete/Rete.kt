// Stand-in for the host's live queries: each query is evaluated again after every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entitiesOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/** A live query: the list of its current matches, computed from the database. */
class Query<T>(internal val evaluate: () -> List<T>) {
  /** A match that reads a deleted entity is no match. */
  internal fun matches(): List<T> = try { evaluate() } catch (e: IllegalStateException) { emptyList() }
}

internal object Rete {
  private val observers = LinkedHashSet<() -> Unit>()
  init { DB.afterChange = { observers.toList().forEach { if (it in observers) it() } } }
  fun add(observer: () -> Unit) { observers += observer; observer() }
  fun remove(observer: () -> Unit) { observers -= observer }
}

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { entitiesOf(type) }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { evaluate().map(f) }

fun <T : Any> query(f: () -> T?): Query<T> = Query { listOfNotNull(f()) }

/** Starts [body] for each new match and cancels it when its match is gone; runs until cancelled. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  val jobs = LinkedHashMap<T, Job>()
  val observer = {
    val now = matches()
    (jobs.keys - now.toSet()).forEach { jobs.remove(it)?.cancel() }
    now.filter { it !in jobs }.forEach { match -> jobs[match] = launch { body(match) } }
  }
  Rete.add(observer)
  try { awaitCancellation() } finally { Rete.remove(observer) }
}

/** Emits every match that was not there at the previous evaluation (a value written anew counts, even an equal one), the current ones first. */
fun <T> Query<T>.matchesFlow(): Flow<T> = channelFlow {
  var last = emptyList<T>()
  val observer = {
    val now = matches()
    now.filter { match -> last.none { it === match } }.forEach { trySend(it) }
    last = now
  }
  Rete.add(observer)
  awaitClose { Rete.remove(observer) }
}

suspend fun <T> Flow<T>.collectMatches(body: suspend (T) -> Unit) = collect { body(it) }
