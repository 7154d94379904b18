/*
 * Renders patch entries, built from two optional diff-editor sides and their diff, under a "Patch"
 * view. Each test reads back the text outline and the background modifiers on the node tree. A
 * separate test checks that the three split scroll states stay in step. The last test builds an
 * editor with conflict postline markup and checks that ours/theirs postlines render. The `Example`
 * made in `init` sets up the host for each test instance before any of this runs.
 */
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text
import com.jetbrains.rhizomedb.DB
import fleet.api.FileAddress
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.newDocument
import fleet.diff.common.ijDiff
import fleet.diff.example.Example
import fleet.frontend.Host
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.createEditor
import fleet.frontend.show
import noria.Frame
import noria.Node
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.core.ScrollState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PatchEntryTest {
  @TempDir lateinit var dir: File
  init { Example() }

  /**
   * Creates, in one transaction, a diff-editor entity with the given id, holding `text` and
   * addressed as "<id>.txt" in the temporary folder.
   */
  private fun side(id: String, text: String) =
    DB.transact { createDiffEditorEntity(Host.pluginScope, Host.window, id, FileAddress.of(File(dir, "$id.txt")), Text.fromString(text)) }

  /** Renders, as a caller would, the patch entry of the two sides' texts (null: no such side); gives the outline and its background modifiers. */
  private fun show(left: String?, right: String?, renderable: Boolean = true): Pair<List<String>, List<String>> {
    val l = left?.let { side("left", it) }
    val r = right?.let { side("right", it) }
    // A diff exists only when both sides do; a one-sided entry gets null.
    val diff = if (left != null && right != null) ijDiff(Text.fromString(left), Text.fromString(right)) else null
    // An entry for which `patchEntry` gives null renders nothing inside the view.
    Host.show("Patch") { patchEntry(Host.pluginScope, l, r, diff, renderable)?.let { patchEntryView(it) } }
    val lines = Host.render().lines().map { it.trim() }
    // The second list holds only background modifier labels, in tree order.
    return lines to Host.openView!!.tree!!.descendants().flatMap { it.modifier.elements }.map { it.label }.filter { it.startsWith("background(") }.toList()
  }

  @Test
  fun `a patch entry shows what its two sides hold`() {
    // With renderable false, a placeholder text is shown instead of the two sides.
    assertTrue("text Diff is not renderable" in show("a\n", "b\n", renderable = false).first)
    val (added, addedPaint) = show(null, "new\n")
    assertTrue("line   1 │ new" in added)
    // A side present only on the right is painted as added; one present only on the left, as
    // deleted.
    assertEquals(listOf("background(diffAdded)"), addedPaint)
    assertEquals(listOf("background(diffDeleted)"), show("old\n", null).second)
    val identical = show("x\r\ny\r\n", "x\ny\n").first
    // Texts that differ only in line separators are reported identical, with each side's separator
    // named first.
    assertEquals(listOf("text CRLF", "text LF", "text Content is identical"), identical.filter { it.startsWith("text") })
    assertEquals(listOf("text Content is identical"), show("x\n", "x\n").first.filter { it.startsWith("text") })
    val diff = show("a\nb\nc\n", "a\nB\nc\n").first
    val right = diff.indexOf("pane right")
    // The lowercase "b" must fall between the left and right pane headers, and the uppercase "B"
    // after the right one.
    assertTrue(diff.indexOf("line   2 │ b  ‹diffModifiedWord, diffModified›") in diff.indexOf("pane left")..right, diff.joinToString("\n"))
    assertTrue(diff.indexOf("line   2 │ B  ‹diffModifiedWord, diffModified›") > right, diff.joinToString("\n"))
  }

  @Test
  fun `three split scroll states move together whichever one scrolls`() {
    val context = NoriaContext(Frame { Host.actionContext(it) }, Node("root"))
    Runtime.rendering(context) {
      // Each pass moves a different state to a new position, i + 1, and expects all three to
      // follow.
      val states = context.splitScollState3().toList()
      states.forEachIndexed { i, moved ->
        moved.value = ScrollState(i + 1f)
        assertEquals(List(3) { ScrollState(i + 1f) }, states.map { it.value })
      }
    }
  }

  @Test
  fun `conflict postlines show through the renderers the plug-in registered`() {
    val editor = DB.transact {
      val editor = createEditor(newDocument(Text.fromString("a\nb\n")), emptyList())
      val document = editor.document
      new(DiffMarkup) {
        it[DocumentComponentEntity.documentAttr] = document
        it[EditorComponentEntity.editorAttr] = editor
        // The markup's owner is a line-1 modal that can't be closed or reverted. The postlines are
        // an ours interval over 0..1 ("a") and a theirs interval over 2..3 ("b").
        it[DiffMarkup.ownerAttr] = diffModal(editor, 1, closeable = false, revertible = false)
        it[DocumentMarkupEntity.postlinesAttr] = Intervals.keepingCollapsed().fromIntervals(listOf(
          Interval(1L, 0, 1, false, false, OursPostline(document, 1)), Interval(2L, 2, 3, false, false, TheirsPostline(document, 2))))
      }
      editor
    }
    Host.showEditor(editor)
    val lines = Host.render().lines().map { it.trim() }
    // Each postline is drawn under the line its interval covers, through the renderer matching its
    // type.
    assertEquals(listOf("line   1 │ a", "postline ours", "line   2 │ b", "postline theirs"), lines.filter { it.startsWith("line") || it.startsWith("postline") }.take(4))
  }
}
