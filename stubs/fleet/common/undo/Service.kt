// Stand-in for the host's service registry.
package fleet.common.undo

interface ServiceKey<T : Any>

class Service<T : Any>(val api: T)

object Services {
  val registry = HashMap<ServiceKey<*>, Any>()
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> service(key: ServiceKey<T>): Service<T>? = (Services.registry[key] as T?)?.let { Service(it) }
