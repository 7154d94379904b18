/*
 * Tests the changed-files tree and its moved-file label. Each file gets a row with a status icon,
 * a file icon and its name, and moved files also show their old location struck through. The
 * selection handed on through focus data leaves out removed files. The relative path to an old
 * location climbs to the shared folder and back down, or starts from the workspace root when the
 * climb is long.
 */
package fleet.diff.frontend

import androidx.compose.ui.FocusDataElement
import androidx.compose.ui.graphics.Color
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.frontend.VcsStatus
import noria.Frame
import noria.Node
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.ActionContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChangesTreeTest {
  /**
   * Builds an address under "/" from the path split on '/'.
   */
  private fun addr(path: String) = FileAddress(FsPath("/", path.split('/')))
  private val ws = addr("ws")
  private fun at(path: String) = addr("ws/$path")

  /**
   * Runs the body in a fresh Noria context and returns the root node, so tests can read kinds,
   * texts and modifier labels.
   */
  private fun render(body: NoriaContext.() -> Unit): Node {
    val root = Node("view")
    val context = NoriaContext(Frame { ActionContext(it, emptyMap()) }, root)
    Runtime.rendering(context) { context.body() }
    return root
  }

  @Test
  fun `the tree shows a row a file and hands on the selection without removed files`() {
    val items = listOf(
      ChangedFileItem(at("src/a.txt"), VcsStatus.Modified, workspaceRoot = ws),
      ChangedFileItem(at("src/b.txt"), VcsStatus.Added, workspaceRoot = ws),
      ChangedFileItem(at("old/c.txt"), VcsStatus.Removed, workspaceRoot = ws),
      ChangedFileItem(at("src/new/d.txt"), VcsStatus.Moved, at("src/old/d.txt"), ws),
    )
    val root = render { changesTreeView(ChangesTreeModel(items, selection = items), actions = emptyList()) }
    val rows = root.descendants().filter { it.kind == "row" }.map { row ->
      row.descendants().filter { it.kind == "icon" || it.kind == "text" }.joinToString(" ") { it.text }
    }.toList()
    assertEquals(listOf("statusModified file.txt a.txt", "statusAdded file.txt b.txt", "statusRemoved file.txt c.txt",
                        "statusMoved file.txt d.txt ~~(../old/d.txt)~~"), rows)
    val handedOn = root.descendants().flatMap { it.modifier.elements }.filterIsInstance<FocusDataElement>().single().data()
    // All four items are selected, but the focus data hands on only the three that were not
    // removed.
    assertEquals(items - items[2], handedOn[ChangedFilesDataKey])
    assertEquals(1, root.descendants().count { it.kind == "scrollbar" })
  }

  @Test
  fun `relativize climbs from the new folder to the shared one and down to the old file`() {
    // From a/b/c/f.txt the shared folder is a: two steps up, past c and b, then down to x/g.txt.
    assertEquals(listOf("..", "..", "x", "g.txt"), at("a/b/c/f.txt").relativize(at("a/x/g.txt")))
    assertEquals(listOf("x", "y", "g.txt"), at("a/f.txt").relativize(at("a/x/y/g.txt")))
    // The files share only the root, so the path goes one step up out of x and down into y.
    assertEquals(listOf("..", "y", "g.txt"), addr("x/f.txt").relativize(addr("y/g.txt")))
  }

  @Test
  fun `a renamed file shows its old name and a long way up gives the path from the workspace root`() {
    fun moved(new: String, old: String, root: FileAddress?, oldAddress: FileAddress = at(old)) =
      render { MovedFileAddress(at(new), oldAddress, root, Color("old")) }.descendants().single { it.kind == "text" }.text
    assertEquals("~~(c.txt)~~", moved("src/d.txt", "src/c.txt", ws))
    // Five steps up counts as a long way, so the old path is given from the workspace root
    // instead.
    assertEquals("~~(x/y/g.txt)~~", moved("a/b/c/d/e/f.txt", "x/y/g.txt", ws))
    // Without a workspace root, the five steps up are kept.
    assertEquals("~~(../../../../../x/y/g.txt)~~", moved("a/b/c/d/e/f.txt", "x/y/g.txt", null))
    // The old file lies outside the workspace, so the six-step climb stays even with a root.
    assertEquals("~~(../../../../../../x/g.txt)~~", moved("a/b/c/d/e/f.txt", "", ws, addr("x/g.txt")))
  }
}
