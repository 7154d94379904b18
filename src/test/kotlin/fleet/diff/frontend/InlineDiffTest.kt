/*
 * Opens inline diffs of old.txt against new.txt through `Example` command scripts and checks the
 * rendered outline. The outline shows the new text sliced around its changes, and the old lines in
 * embedded editors inside interlines. Further tests cover toggling, reverting and closing changes,
 * as both undo buttons and, with islands layout on, toolbar actions. Other tests read the first
 * editor's `DiffInterline`s to check their bindings, and render one interline by hand to test its
 * hover. Every `render` call runs against the same `Example`, so state carries from one call to
 * the next within a test.
 */
package fleet.diff.frontend

import andel.lines.Interline
import andel.text.TextRange
import androidx.compose.runtime.MutableState
import androidx.compose.ui.HoverElement
import androidx.compose.ui.unit.dp
import fleet.diff.common.DiffType
import fleet.diff.example.Example
import fleet.frontend.Host
import fleet.frontend.IslandsLayoutKey
import fleet.util.openmap.BoundedOpenMap
import noria.Frame
import noria.Node
import noria.NoriaContext
import noria.StateCell
import noria.impl.Runtime
import noria.model.editorScheme
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorHorizontalScrollState
import noria.ui.components.editor.EditorMinWidthKey
import noria.ui.core.ScrollState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class InlineDiffTest {
  @TempDir lateinit var dir: File

  /**
   * Fourteen lines, a to n, each ending with a newline. In `new`, the lines number a 1, b 2, NEW1
   * 3, NEW2 4, c 5 … h 10, j 11 … l 13, "m x" 14, n 15.
   */
  private val old = ('a'..'n').joinToString("\n", postfix = "\n")
  // an added block after `b`, the line `i` deleted, `m` changed to `m x`
  private val new = old.replace("b\n", "b\nNEW1\nNEW2\n").replace("i\n", "").replace("m\n", "m x\n")

  /**
   * Writes old.txt, new.txt and any extra named texts into the folder, then builds one `Example`
   * for the test to reuse.
   */
  private fun example(vararg files: Pair<String, String>): Example {
    (listOf("old.txt" to old, "new.txt" to new) + files).forEach { (name, text) -> File(dir, name).writeText(text) }
    return Example(dir)
  }

  /** Runs the commands, then `render`: the lines printed by the render, trimmed. */
  private fun Example.render(vararg commands: String): List<String> {
    // Running no commands gives back everything printed so far. Its size is the count of earlier
    // output, which is dropped below to keep only this call's lines.
    val before = run(emptyList()).size
    val printed = run(commands.toList() + "render").drop(before)
    assertTrue(printed.none { it.startsWith("can't") }, printed.joinToString("\n"))
    // The last printed entry is the render, split into trimmed lines so that `assertInOrder` can
    // match whole lines.
    return printed.last().lines().map { it.trim() }
  }

  /**
   * Each expected line must equal some output line found after the previous match. For example,
   * with matches at 2 and then 4 of the remaining slice, the search resumes at index 3, then at 8.
   */
  private fun assertInOrder(out: List<String>, vararg expected: String) {
    var at = 0
    for (line in expected) {
      val i = out.subList(at, out.size).indexOf(line)
      assertTrue(i >= 0, "'$line' after line $at of\n${out.joinToString("\n")}")
      at += i + 1
    }
  }

  /**
   * Only the first editor's interlines are read, keeping just the diff ones.
   */
  private fun interlines() =
    Host.editors().first().second.data.interlines.asIterable().map { it.data }.filterIsInstance<DiffInterline>()

  private fun <T> islands(body: () -> T): T {
    // The flag is global, so it is restored in `finally` even when the body throws, keeping other
    // renders without islands.
    val was = IslandsLayoutKey.islandsEnabled
    IslandsLayoutKey.islandsEnabled = true
    try { return body() } finally { IslandsLayoutKey.islandsEnabled = was }
  }

  @Test
  fun `inline shows the new text sliced to its changes, the old lines in interlines, and toolbars with islands`() {
    val ex = example()
    // Deleted and modified lines show up as an embedded old.txt editor with a line status, placed
    // after the new line they belong to. The added block instead ends in a clickable postline.
    assertInOrder(ex.render("inline old.txt new.txt"),
                  "collapsed ┄ 1 hidden lines", "line   2 │ b", "line   3 │ NEW1  ‹diffAdded›", "button [undo] Revert  {clickable}",
                  "line   4 │ NEW2  ‹diffAdded›", "postline added lines  {clickable}", "line   5 │ c", "collapsed ┄ 4 hidden lines",
                  "line  10 │ h", "editor old.txt", "lineStatus 9 deleted  {clickable}", "line   9 │ i  ‹diffDeleted›",
                  "button [undo] Revert  {clickable}", "line  11 │ j", "collapsed ┄ 1 hidden lines", "line  13 │ l",
                  "line  14 │ m[ x]  ‹diffModified›", "button [undo] Revert  {clickable}", "editor old.txt",
                  "lineStatus 13 modified  {clickable}", "line  13 │ m[]  ‹diffModifiedOriginal›", "line  15 │ n")
    // With islands on, the undo buttons give way to one toolbar per change.
    val toolbars = islands { ex.render("inline old.txt new.txt") }
    assertTrue(toolbars.none { "[undo]" in it })
    // Three changes (added block, deleted `i`, changed `m`), so three toolbar rows. Each toolbar
    // carries all five tooltips, checked below.
    assertEquals(3, toolbars.count { it == "row  {actions(Close Toolbar, Revert)}" })
    for (tip in listOf("Next Change", "Previous Change", "Revert Change", "Show Diff", "Close")) {
      assertEquals(3, toolbars.count { "tooltip($tip)" in it }, tip)
    }
  }

  @Test
  fun `toggle-line hides and brings back a change, and a rediff rebuilds the open ones on the new diff`() {
    val ex = example()
    val shown = ex.render("inline old.txt new.txt")
    val hidden = ex.render("toggle-line 14")
    assertTrue("line  14 │ m x" in hidden && "lineStatus 13 modified  {clickable}" !in hidden)
    assertEquals(shown, ex.render("toggle-line 14"))
    assertEquals(shown, ex.render("toggle-line 2"))
    // an edit inside the changed line that leaves the diff's lines as they were
    val rebuilt = ex.render("toggle-line 3", "edit editor 14 \"m y z\"", "rediff")
    assertInOrder(rebuilt, "line   3 │ NEW1", "line  10 │ h", "lineStatus 9 deleted  {clickable}",
                  "line  14 │ m[ y z]  ‹diffModified›", "lineStatus 13 modified  {clickable}", "line  13 │ m[]  ‹diffModifiedOriginal›")
    assertInOrder(ex.render("click undo 2"), "line  13 │ l", "line  14 │ m", "line  15 │ n")
  }

  @Test
  fun `a revert puts the old text back and a close leaves the text, each removing only its change`() {
    // A second file equal to new.txt, so the islands case below opens a diff on text the reverts
    // have not changed.
    val ex = example("new2.txt" to new)
    ex.render("inline old.txt new.txt")
    // Undo 3 reverts the modification before undo 1 reverts the added block. Done the other way
    // round, removing button 1 would shift the modification's number down.
    val reverted = ex.render("click undo 3", "click undo 1")
    assertInOrder(reverted, "line   2 │ b", "line   3 │ c", "line   8 │ h", "lineStatus 9 deleted  {clickable}", "line   9 │ j",
                  "line  12 │ m", "line  13 │ n")
    assertTrue(reverted.none { "diffAdded" in it || "postline" in it || it.contains("modified", ignoreCase = true) })
    val closed = ex.render("click deleted")
    assertInOrder(closed, "line   8 │ h", "line   9 │ j", "line  12 │ m")
    assertTrue(closed.none { "old.txt" in it })

    islands {
      val toolbar = "row  {actions(Close Toolbar, Revert)}"
      // Here the Revert action acts on the added block: c follows b again, and the two other
      // changes keep their toolbars.
      val out = ex.render("inline old.txt new2.txt", "action Revert")
      assertInOrder(out, "line   2 │ b", "line   3 │ c", "line   8 │ h", toolbar, "editor old.txt", "line   9 │ j", toolbar)
      val left = ex.render("action \"Close Toolbar\"")
      assertInOrder(left, "line   8 │ h", "line   9 │ j", "line  12 │ m[ x]  ‹diffModified›", toolbar, "lineStatus 13 modified  {clickable}")
      // Closing the deletion's toolbar leaves just the modification: one toolbar and one embedded
      // old.txt editor.
      assertEquals(listOf(1, 1), listOf(toolbar, "editor old.txt").map { line -> left.count { it == line } })
    }
  }

  @Test
  fun `word changes take the empty key on an empty range, and an empty modification is transparent`() {
    // Relies on the entries being added, deleted, modified in that order, each paired as an empty
    // range (3..3) against a non-empty one (3..5).
    val keys = DiffType.entries.map { it.toTextAttributeKey(TextRange(3, 3)) to it.toTextAttributeKey(TextRange(3, 5)) }
    assertEquals(listOf(editorScheme.diffAddedEmpty to editorScheme.diffAddedWord,
                        editorScheme.diffDeletedEmpty to editorScheme.diffDeletedWord,
                        editorScheme.transparent to editorScheme.diffModifiedWord), keys)
  }

  @Test
  fun `an interline sits above the line after its change, and below the last line when the change ends the text`() {
    // The file without a trailing newline changes or loses its last line, so the change is not
    // followed by any line.
    val ex = example("abc.txt" to "a\nb\nc", "changed.txt" to "a\nb\nX", "cut.txt" to "a\nb")
    ex.render("inline old.txt new.txt")
    // With a following line, both interlines (for the deleted `i` and the changed `m`) bind above
    // it.
    assertEquals(listOf(Interline.Binding.AboveLine, Interline.Binding.AboveLine), interlines().map { it.binding })
    assertInOrder(ex.render("inline abc.txt changed.txt"), "line   3 │ X  ‹diffModifiedWord, diffModified›", "editor abc.txt", "lineStatus 3 modified  {clickable}")
    assertEquals(listOf(Interline.Binding.BelowLine), interlines().map { it.binding })
    assertInOrder(ex.render("inline abc.txt cut.txt"), "line   2 │ b", "editor abc.txt", "lineStatus 3 deleted  {clickable}")
    assertEquals(listOf(Interline.Binding.BelowLine), interlines().map { it.binding })
  }

  @Test
  fun `hovering an interline's line status reports the line after a deletion, or a change's first line`() {
    example().render("inline old.txt new.txt")
    // Starts at null, so each recorded value shows what hovering in and hovering out set.
    val hovered = object : MutableState<Long?> { override var value: Long? = null }
    val meta = BoundedOpenMap.empty<EditorData, Any?>().assoc(HoveredStatusLine, hovered).assoc(EditorMinWidthKey, 0.dp)
      .assoc(EditorHorizontalScrollState, object : StateCell<ScrollState> { override var value = ScrollState() })
    // Each interline is rendered into a fresh node tree. Its first line-status node is hovered in
    // and then out through the last `HoverElement` on it, and the value seen at each step is
    // recorded.
    val seen = interlines().map { interline ->
      val root = Node("root")
      val context = NoriaContext(Frame { Host.actionContext(it) }, root)
      Runtime.rendering(context) { context.renderDiffInterline(interline, meta) }
      val hover = root.descendants().first { it.kind == "lineStatus" }.modifier.elements.filterIsInstance<HoverElement>().last()
      hover.onHover(true)
      val on = hovered.value
      hover.onHover(false)
      on to hovered.value
    }
    // 0-based: `j` follows the deleted `i`; `m x` is the changed line
    assertEquals(listOf(10L to null, 13L to null), seen)
  }
}
