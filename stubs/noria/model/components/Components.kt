// Stand-in for the host toolkit's component model: scroll kinds and tree paths.
package noria.model.components

enum class ScrollKind { Smallest, Exact }

data class TreePath(val keys: List<Any>)
