// Stand-in for the host's kernel: one event loop that runs every change, saga and worker.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.util.UID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** The single-threaded event loop: tasks queue up and run when the host settles it. */
object Kernel {
  private val queue = ArrayDeque<Runnable>()
  val dispatcher = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) { queue.addLast(block) }
  }
  val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, e ->
    System.err.println("error on the event loop: $e")
  })

  /** Runs queued tasks until none is left; false when [maxSteps] ran out first. */
  fun settle(maxSteps: Int = 200_000): Boolean {
    var steps = 0
    while (queue.isNotEmpty()) {
      if (steps++ >= maxSteps) return false
      queue.removeFirst().run()
    }
    return true
  }
}

object Durable : Mixin<Entity>(Entity::class) {
  val uidAttr = requiredTransient<UID>("uid")
}

suspend fun <T> change(body: ChangeScope.() -> T): T = DB.transact(body)

fun byUidOrNull(uid: UID): Entity? = entities(Durable.uidAttr, uid).firstOrNull()

/** Deletes [target] together with this entity; called inside a change. */
fun Entity.cascadeDelete(target: Entity) = DB.addCascade(this, target)

/** Runs [body] on the loop as long as every one of [entities] still exists when it starts. */
fun CoroutineScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job =
  launch(Kernel.dispatcher) { if (entities.all { it.exists() }) body() }

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
