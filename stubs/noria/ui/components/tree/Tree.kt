// Stand-in for the host toolkit's tree: its overlay key, item options, and the selection of a tree model.
package noria.ui.components.tree

object TreeHostKey

data class TreeItemOpts(val isCursor: Boolean = false, val isFocused: Boolean = false)

interface TreeNode<out T> {
  val item: T
}

/** A tree with a current selection; the project's tree model implements it. */
interface SelectionTree<out T> {
  val selection: List<TreeNode<T>>
}

fun <T> onTreeSelectionChange(tree: SelectionTree<T>): List<TreeNode<T>> = tree.selection
