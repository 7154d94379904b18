// Stand-in for the host's interval collections: immutable, sorted by start, queried by overlap, shifted by edits.
package andel.intervals

import andel.operation.Operation
import andel.text.TextRange

data class Interval<K, out T>(
  val id: K,
  val from: Long,
  val to: Long,
  val leaningLeft: Boolean,
  val leaningRight: Boolean,
  val attributes: T,
) {
  constructor(id: K, range: TextRange, leaningLeft: Boolean, leaningRight: Boolean, attributes: T) :
    this(id, range.start, range.end, leaningLeft, leaningRight, attributes)

  val data: T get() = attributes
}

class Intervals<K, out T> private constructor(private val intervals: List<Interval<K, T>>, private val keepCollapsed: Boolean) {
  fun asIterable(): Iterable<Interval<K, T>> = intervals

  fun query(from: Long, to: Long): List<Interval<K, T>> = intervals.filter {
    when {
      it.from == it.to -> it.from in from..to
      from == to -> from >= it.from && from < it.to
      else -> it.from < to && it.to > from
    }
  }

  fun addIntervals(added: Iterable<Interval<K, @UnsafeVariance T>>): Intervals<K, T> = Intervals(sorted(intervals + added), keepCollapsed)

  operator fun plus(other: Intervals<K, @UnsafeVariance T>): Intervals<K, T> = addIntervals(other.intervals)

  fun edit(operation: Operation): Intervals<K, T> {
    val (from, to) = operation
    val delta = operation.inserted.length - (to - from)
    fun shift(offset: Long, toRight: Boolean): Long = when {
      offset < from -> offset
      offset > to -> offset + delta
      from == to -> if (toRight) offset + delta else offset
      offset == from -> from
      offset == to -> to + delta
      else -> if (toRight) to + delta else from
    }
    return Intervals(sorted(intervals.mapNotNull {
      val start = shift(it.from, !it.leaningLeft)
      val end = shift(it.to, it.leaningRight).coerceAtLeast(start)
      if (start == end && it.from != it.to && !keepCollapsed) null else it.copy(from = start, to = end)
    }), keepCollapsed)
  }

  override fun equals(other: Any?): Boolean = other is Intervals<*, *> && other.intervals == intervals
  override fun hashCode(): Int = intervals.hashCode()
  override fun toString(): String = intervals.toString()

  class Factory internal constructor(private val keepCollapsed: Boolean) {
    fun <K, T> empty(): Intervals<K, T> = Intervals(emptyList(), keepCollapsed)
    fun <K, T> fromIntervals(intervals: Iterable<Interval<K, T>>): Intervals<K, T> = Intervals(sorted(intervals), keepCollapsed)
  }

  companion object {
    private val keeping = Factory(true)
    private val dropping = Factory(false)

    fun keepingCollapsed(): Factory = keeping
    fun droppingCollapsed(): Factory = dropping
    fun <K, T> empty(): Intervals<K, T> = keeping.empty()
    fun <K, T> fromIntervals(intervals: Iterable<Interval<K, T>>): Intervals<K, T> = keeping.fromIntervals(intervals)
    fun <K, T> fromSingle(key: K, range: TextRange, leaningLeft: Boolean, leaningRight: Boolean, attributes: T): Intervals<K, T> =
      fromIntervals(listOf(Interval(key, range, leaningLeft, leaningRight, attributes)))

    private fun <K, T> sorted(intervals: Iterable<Interval<K, T>>) = intervals.sortedWith(compareBy({ it.from }, { it.to }))
  }
}
