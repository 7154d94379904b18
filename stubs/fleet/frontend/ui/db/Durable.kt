// Stand-in for the host's durable UI state: state kept by entity and key, across views and renders.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.Entity
import noria.NoriaContext
import noria.StateCell

private val durable = HashMap<Pair<Int, String>, Any?>()

fun <T> NoriaContext.durableState(entity: Entity, key: String, init: () -> T): StateCell<T> {
  val id = entity.eid to key
  if (id !in durable) durable[id] = init()
  return object : StateCell<T> {
    @Suppress("UNCHECKED_CAST")
    override var value: T
      get() = durable[id] as T
      set(v) { durable[id] = v }
  }
}
