// Stand-in for the host's document edit: replaces [from, to) with `inserted`.
package andel.operation

data class Operation(val from: Long, val to: Long, val inserted: String)
