/*
 * Drives a diff tab through command scripts run by `Example` over text files written into a
 * temporary folder. Each test then checks the render's text outline (tab title, pane rows with
 * their highlight keys in ‹›, Apply buttons) and the `DiffLocation` the open view reports. The
 * scripts share host state: a later `run` acts on the tab an earlier one opened, and `location()`
 * reads whichever view is open. The last two tests skip the tab and call `makeTwoSideDiffMarkup`
 * and `alignmentInterlines` directly on two small texts. They compare the resulting intervals as
 * strings.
 */
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Interline
import andel.lines.Interline.Binding.AboveLine
import andel.lines.Interline.Binding.BelowLine
import andel.lines.LineBasedHeight
import andel.lines.layoutLines
import andel.text.Text
import andel.text.TextRange
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.isScratch
import fleet.common.document.loadFileDocument
import fleet.common.document.newDocument
import fleet.diff.common.ijDiff
import fleet.diff.example.Example
import fleet.frontend.Host
import fleet.kernel.byUidOrNull
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.DiffLocation
import fleet.navigation.frontend.api.DiffSideLocation
import fleet.navigation.frontend.api.DiffSideLocationTitle
import fleet.navigation.frontend.api.DiffTabTypeId
import noria.model.editorScheme
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class DiffTabTest {
  @TempDir lateinit var dir: File

  private val a = listOf("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve")
  /**
   * Worked derivation: inserting at 7 puts "extra" before "eight", index 3 is still "four" when it
   * is changed, and removing index 1 drops "two". The result is one, three, four changed, five,
   * six, seven, extra, eight … twelve: twelve lines with exactly one deletion, one modification
   * and one addition against `a`.
   */
  private val b = a.toMutableList().apply { add(7, "extra"); this[3] = "four changed"; removeAt(1) }

  /**
   * Even positions get `a` and odd ones get `b`, so c.txt and d.txt repeat the a.txt/b.txt pair.
   * Every file ends with a newline after its last line.
   */
  private fun files(vararg names: String) = names.forEachIndexed { i, name -> File(dir, name).writeText((if (i % 2 == 0) a else b).joinToString("\n", postfix = "\n")) }
  /**
   * Each call builds a new `Example` on the same folder. The tests read the render at index 0, so
   * commands that succeed before it print nothing.
   */
  private fun run(vararg lines: String) = Example(dir).run(lines.toList())
  private fun address(name: String) = FileAddress.of(File(dir, name))
  /**
   * Throws if no view is open or if the open view's location is not a diff location.
   */
  private fun location() = Host.openView!!.view.currentLocation() as DiffLocation

  /** Each pane's rows (lines and gaps) in order, without the widgets under them. */
  private fun panes(render: String): List<List<String>> = render.split("pane ").drop(1).map { pane ->
    pane.lines().map { it.trim() }.filter { it.startsWith("line") || it.startsWith("gap") }
  }

  @Test
  fun `a Diff tab on two files paints each change on its side and keeps the sides aligned`() {
    files("a.txt", "b.txt")
    val render = run("open-diff a.txt b.txt", "render")[0]
    assertTrue(render.startsWith("tab a.txt - b.txt  (tooltip: a.txt - b.txt)"), render)
    // The header is every line above the first one that mentions the split. Only its icon and
    // file-name texts are compared.
    val titles = render.lines().takeWhile { "split" !in it }.map { it.trim() }
    assertEquals(listOf("icon file.txt", "text a.txt", "icon file.txt", "text b.txt"), titles.filter { it.startsWith("icon") || it.startsWith("text") && it.endsWith(".txt") })
    assertTrue("editor a.txt" in render && "editor b.txt" in render)
    val (left, right) = panes(render)
    assertEquals(listOf("line   2 │ two  ‹diffDeleted›", "line   4 │ four[]  ‹diffModified›", "gap ┄ 1 lines  ‹diffAdded›"),
                 left.filter { "‹" in it })
    assertEquals(listOf("gap ┄ 1 lines  ‹diffDeleted›", "line   3 │ four[ changed]  ‹diffModified›", "line   7 │ extra  ‹diffAdded›"),
                 right.filter { "‹" in it })
    // Each shared line sits at the same row index in both panes. For example, "eight" is row 8 on
    // the left (seven lines, then the gap) and row 8 on the right (one, the gap, then three
    // through extra).
    for (word in listOf("three", "five", "eight", "twelve")) assertEquals(left.indexOfFirst { it.endsWith(word) }, right.indexOfFirst { it.endsWith(word) }, word)
    // Each side shows one Apply button per change: three changes, so three buttons.
    assertEquals(3, Regex("button \\[applyLeft] Apply").findAll(render).count())
    assertEquals(3, Regex("button \\[applyRight] Apply").findAll(render).count())
    assertEquals(DiffLocation("a.txt - b.txt", DiffSideLocation.File(address("a.txt")), DiffSideLocation.File(address("b.txt"))), location())
  }

  @Test
  fun `an edit is followed by the diff of the new text`() {
    files("a.txt", "b.txt")
    val render = run("open-diff a.txt b.txt", "edit right 3 four other", "render")[0]
    assertTrue("line   3 │ four[ other]  ‹diffModified›" in render && "changed" !in render, render)
  }

  @Test
  fun `an apply widget copies its side's change over the other side`() {
    files("a.txt", "b.txt", "c.txt", "d.txt")
    // The left widgets come first: the deleted line, the changed line, the gap of the added one.
    val fromLeft = run("open-diff a.txt b.txt", "click Apply 2", "render")[0]
    // Row 3 of the right pane (one, gap, three, four) now holds the left text "four". Only the
    // modification is gone; the deletion and the addition stay.
    val (_, right) = panes(fromLeft)
    assertEquals("line   3 │ four", right[3])
    assertTrue("diffModified" !in fromLeft && "diffDeleted" in fromLeft && "diffAdded" in fromLeft, fromLeft)
    // A fresh pair with the same texts, so this case starts from files the first apply has not
    // touched. Counting on from the three left widgets, widget 5 is the right side's changed line,
    // and its "four changed" is copied to left row 3.
    val fromRight = run("open-diff c.txt d.txt", "click Apply 5", "render")[0]
    val (left, _) = panes(fromRight)
    assertEquals("line   4 │ four changed", left[3])
    assertTrue("diffModified" !in fromRight && "diffDeleted" in fromRight && "diffAdded" in fromRight, fromRight)
  }

  @Test
  fun `a side that can't be opened gives no tab and leaves no editor behind`() {
    files("a.txt")
    // The failed open prints a refusal instead of failing the run, and no diff location is left
    // behind.
    assertEquals(listOf("can't: open-diff a.txt missing.txt", "no location"), run("open-diff a.txt missing.txt", "location"))
    // The editor opened for the readable side must not survive the failure: no editor entity still
    // points at a.txt's document.
    assertEquals(emptyList<EditorEntity>(), entities(EditorEntity.DocumentAttr, loadFileDocument(address("a.txt"))!!))
  }

  @Test
  fun `a new empty diff shows two empty scratches and then the diff of what is typed`() {
    val empty = run("new-diff", "render")[0]
    assertTrue(empty.startsWith("tab Diff  (tooltip: Left - Right)"), empty)
    assertTrue("text Left" in empty && "text Right" in empty, empty)
    // `\s+` spans the line break between the placeholder text and its link, so each of the two
    // empty sides must show both.
    assertEquals(2, Regex("text Paste content or\\s+link Open File").findAll(empty).count(), empty)
    // A new run with no `new-diff`, so these edits land in the scratch sides of the tab opened
    // just above.
    val typed = run("edit left 1 hello there", "edit right 1 hello here", "render")[0]
    assertTrue("line   1 │ hello [there]  ‹diffModified›" in typed && "line   1 │ hello [here]  ‹diffModified›" in typed, typed)
    val location = location()
    // Both sides are editor locations whose documents are scratches holding exactly what was
    // typed.
    val sides = listOf(location.left, location.right).map { byUidOrNull((it as DiffSideLocation.Editor).documentId) as DocumentEntity }
    assertEquals(listOf(true, true), sides.map { it.isScratch })
    assertEquals(listOf("hello there", "hello here"), sides.map { it.text.toString() })
  }

  @Test
  fun `Open File puts the chosen file into the empty side`() {
    files("a.txt")
    // The chosen file lands on the left side, whose header then shows a file icon and the file
    // name.
    val render = run("new-diff", "choose-file a.txt", "click \"Open File\"", "render")[0]
    assertTrue("icon file.txt\n    text a.txt" in render && "editor a.txt" in render && "line  12 │ twelve" in render, render)
    assertEquals(DiffSideLocation.File(address("a.txt")), location().left)
  }

  @Test
  fun `a chosen file that does not exist leaves the side as it was`() {
    // A missing file leaves the left side titled "Left", with both Open File links still shown.
    val out = run("new-diff", "choose-file nope.txt", "click \"Open File\"", "render")
    assertTrue("text Left" in out[0] && Regex("link Open File").findAll(out[0]).count() == 2, out[0])
    assertTrue(location().left is DiffSideLocation.Editor)
  }

  @Test
  fun `a side's location and tooltip follow its title and document kinds`() {
    // The result is discarded; the `Example` is built only for the setup it performs.
    Example(dir)
    val plain = DB.transact { newDocument(Text.fromString("plain"), "text/plain", "txt") }
    val tab = DiffLocation("T", DiffSideLocation.Editor(DiffSideLocationTitle.Selection(address("a.txt")), plain.uid),
                           DiffSideLocation.Text(DiffSideLocationTitle.Text("Mine"), "x"))
    // The tab is opened straight from a `ViewLocation`, with no command script.
    val render = Host.open(ViewLocation(DiffTabTypeId, tab))!!.let { Host.render() }
    assertTrue(render.startsWith("tab T  (tooltip: Selection from a.txt - Mine)"), render)
    val location = location()
    // The editor side over a plain document is reported back as a text side carrying the
    // document's text, media type and language, while keeping its title.
    assertEquals(DiffSideLocation.Text(tab.left.title, "plain", mediaType = "text/plain", language = "txt"), location.left)
    // The text side is reported back as an editor side whose document holds the text "x".
    val right = location.right as DiffSideLocation.Editor
    assertEquals(tab.right.title, right.title)
    assertEquals("x", (byUidOrNull(right.documentId) as DocumentEntity).text.toString())
  }

  /**
   * Offsets in `left`: a 0, x 2, b 4, "p q" 6..9, e 10, end 12. Offsets in `right`: y 0, a 2, b 4,
   * "p r" 6..9, s 10, e 12, end 14.
   */
  private val left = "a\nx\nb\np q\ne\n"
  private val right = "y\na\nb\np r\ns\ne\n"

  /**
   * Builds a side editor over `text`, laying out its lines with the given interlines included, so
   * a gap adds height to the line it is bound to.
   */
  private fun side(text: String, interlines: List<Interval<Long, Interline>> = emptyList()): DiffSideEditor {
    val t = Text.fromString(text)
    val all = Intervals.fromIntervals(interlines)
    return DiffSideEditor(EditorData(t, null, EditorModel(null, false), layoutLines(t, Intervals.empty<Long, Any>(), all).linesLayout(), interlines = all))
  }

  /**
   * A zero-length, one-line, transparent interline at `offset`, keyed by that offset.
   */
  private fun gap(offset: Long, binding: Interline.Binding) =
    Interval<Long, Interline>(offset, TextRange(offset, offset), false, false, DiffFragmentInterline(LineBasedHeight.ONE_LINE, binding, editorScheme.transparent))

  /**
   * Renders each interval as "from..to data". Fragment interlines print their binding, height in
   * lines and colour instead of the whole object.
   */
  private fun Intervals<Long, *>.show() = asIterable().map { i ->
    when (val d = i.data) {
      is DiffFragmentInterline -> "${i.from}..${i.to} ${d.binding} ${d.height.lines} ${d.color}"
      else -> "${i.from}..${i.to} $d"
    }
  }

  @Test
  fun `two-side markup paints additions, deletions and modifications and gives each missing side a gap`() {
    val (l, r) = Text.fromString(left) to Text.fromString(right)
    val (lr, rr) = ijDiff(l, r).readers(l, r)
    // Only each side's line layout is used here; neither side has interlines of its own.
    val (lm, rm) = makeTwoSideDiffMarkup(lr, side(left).data.linesLayout, rr, side(right).data.linesLayout)
    // Left: x deleted, "p q" changed into "p r\ns" (q against r, nothing against "s\n"); y added above the first line.
    assertEquals(listOf("2..4 diffDeleted", "6..10 diffModified", "8..9 diffModifiedWord", "10..10 diffAddedEmpty"), lm.markup.show())
    // The left gap for "y" binds above offset 0, the first line. The transparent gap at 9, the end
    // of "p q", pads the left for the extra "s" line inside the modified block.
    assertEquals(listOf("0..0 AboveLine 1 diffAdded", "9..9 BelowLine 1 transparent"), lm.interlines.show())
    assertEquals(listOf("0..2 diffAdded", "6..12 diffModified", "8..9 diffModifiedWord", "10..12 diffAddedWord"), rm.markup.show())
    // The deleted "x" becomes a gap bound below the right's "a", whose line ends at offset 3.
    assertEquals(listOf("3..3 BelowLine 1 diffDeleted"), rm.interlines.show())
  }

  @Test
  fun `alignment interlines match the other side's taller lines across additions, deletions and modifications`() {
    val (l, r) = Text.fromString(left) to Text.fromString(right)
    val (lr, rr) = ijDiff(l, r).readers(l, r)
    // Right gaps below "b" (offset 4), below "s" (10) and above "e" (12).
    val their = side(right, listOf(gap(4, BelowLine), gap(10, BelowLine), gap(12, AboveLine)))
    // Worked result: right "b" at 4 maps to left "b" at 4, and right "e" at 12 maps to left "e" at
    // 10. Each keeps its binding and gets a one-line transparent gap. The gap on "s" has no twin
    // and yields nothing.
    val result = alignmentInterlines(DiffSideEditorWithReader(side(left), lr), listOf(DiffSideEditorWithReader(their, rr)))
    // Right's "b" and "e" have twins on the left; its "s" (the changed block's extra line) has none.
    assertEquals(listOf("4..4 BelowLine 1 transparent", "10..10 AboveLine 1 transparent"), result.show())
  }
}
