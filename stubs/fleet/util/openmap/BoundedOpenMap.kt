// Stand-in for the host's typed open map: values by key, immutable.
package fleet.util.openmap

class BoundedOpenMap<Domain, V> private constructor(private val map: Map<Key<Domain, *>, Any?>) {
  interface Key<Domain, T>

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<Domain, T>): T? = map[key] as T?

  fun <T> assoc(key: Key<Domain, T>, value: T): BoundedOpenMap<Domain, V> = BoundedOpenMap(map + (key to value))

  companion object {
    fun <Domain, V> empty(): BoundedOpenMap<Domain, V> = BoundedOpenMap(emptyMap())
  }
}
