// Stand-in for the host's utilities: ids, atomic references and enum sets.
package fleet.util

import kotlinx.serialization.Serializable
import java.util.concurrent.atomic.AtomicLong

@Serializable
data class UID(val id: String) {
  companion object {
    private var next = 0L
    /** Ids are numbered, so that runs print the same text each time. */
    fun random(): UID = UID("uid-${++next}")
  }
  override fun toString() = id
}

class AtomicRef<T>(@Volatile var value: T)

fun incrementAndGet(counter: AtomicLong): Long = counter.incrementAndGet()

class EnumSet<E : Enum<E>> private constructor(private val items: Set<E>) {
  operator fun contains(item: E) = item in items
  companion object {
    fun <E : Enum<E>> of(vararg items: E): EnumSet<E> = EnumSet(items.toSet())
    fun <E : Enum<E>> noneOf(): EnumSet<E> = EnumSet(emptySet())
  }
}
