/*
 * Tests the cross-file change tab end to end through Example, which runs text commands on a
 * temporary folder and returns rendered output. The tests cover plaque order and expansion, and
 * patches that get no plaque. They also cover navigating from a delta to its working copy, the
 * Diff Two Files menu item, the expansion state data, default expansion, plaque colours, and the
 * patch entry builder's empty results. Several tests read the shared Host directly, and the flag
 * test restores the global flag it changes.
 */
package fleet.diff.frontend

import andel.text.Text
import androidx.compose.runtime.State
import com.jetbrains.rhizomedb.DB
import fleet.api.FileAddress
import fleet.api.workspace.document.UndoApi
import fleet.diff.example.Example
import fleet.frontend.FeatureFlags
import fleet.frontend.Host
import fleet.frontend.VcsStatus
import fleet.navigation.common.api.ViewLocation
import kotlinx.collections.immutable.persistentMapOf
import noria.Frame
import noria.Node
import noria.NoriaContext
import noria.ReadScope
import noria.StateCell
import noria.impl.Runtime
import noria.ui.components.list.ListState
import noria.ui.core.ScrollState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CrossFileChangeTabTest {
  /**
   * JUnit gives each test a fresh folder.
   */
  @TempDir lateinit var dir: File
  private fun file(name: String, text: String) = File(dir, name).writeText(text)
  /**
   * Each call builds a new Example on the same folder. Chained runs in one test continue from the
   * view that earlier runs left open.
   */
  private fun run(vararg lines: String) = Example(dir).run(lines.toList()).flatMap { it.lines() }.map { it.trim() }
  private fun at(name: String) = FileAddress.of(File(dir, name))
  /**
   * Gives "1\n" through "20\n", passing each number through change; for example, mapping "3" to
   * "three" changes only the third line.
   */
  private fun numbers(change: (String) -> String = { it }) = (1..20).joinToString("") { change("$it") + "\n" }

  private fun render(body: NoriaContext.() -> Unit): Node {
    val root = Node("root")
    val context = NoriaContext(Frame { Host.actionContext(it) }, root)
    Runtime.rendering(context) { context.body() }
    return root
  }

  /**
   * A stub modified delta whose old, new and current paths are the same file, and which navigates
   * to the working copy at offset 0.
   */
  private fun delta(name: String) = object : Delta {
    override val id = name
    override val path = at(name)
    override val oldPath = path
    override val newPath = path
    override val vcsStatus = VcsStatus.Modified
    override fun defaultNavigateLocation() = DeltaLocation.WorkingCopy(0)
  }

  @Test
  fun `the tab shows a plaque a file in natural order that expands into its diff`() {
    file("base2.txt", numbers())
    file("file2.txt", numbers { if (it == "3") "three" else it })
    file("new.txt", "new\n"); file("old.txt", "old\n"); file("file10.txt", "same\n")
    file("crlf.txt", "x\r\ny\r\n"); file("lf.txt", "x\ny\n")
    // Pairs are written left:right, and "-" marks a missing side, so "-:new.txt" is added and
    // "old.txt:-" is removed. Plaques are named after the right file.
    val collapsed = run("open-changes base2.txt:file2.txt -:new.txt old.txt:- file10.txt:file10.txt crlf.txt:lf.txt", "render")
    assertEquals("tab Undo step 1", collapsed[0])
    // Each plaque renders as three lines (status icon, file icon, name), so windows are taken from
    // each status icon line.
    val plaques = collapsed.windowed(3).filter { it[0].startsWith("icon status") }.map { it.joinToString(" ") }
    // Modified files come first in natural order, so file2.txt precedes file10.txt; added and
    // removed files follow.
    assertEquals(listOf("statusModified" to "file2.txt", "statusModified" to "file10.txt", "statusModified" to "lf.txt",
                        "statusAdded" to "new.txt", "statusRemoved" to "old.txt").map { (s, n) -> "icon $s icon file.txt text $n" }, plaques)
    // Each of the five plaques also shows the folder path.
    assertEquals(5, collapsed.count { it == "text " + dir.path })
    assertTrue(collapsed.none { it.startsWith("editor") })

    val expanded = run("cursor 1", "action \"Toggle Chunk\"", "render")
    assertTrue("line   3 │ 3  ‹diffModifiedWord, diffModified›" in expanded)
    assertTrue("line   3 │ three  ‹diffModifiedWord, diffModified›" in expanded)
    // Each side of the expanded diff hides 15 of its 20 lines in one collapsed block.
    assertEquals(2, expanded.count { it == "collapsed ┄ 15 hidden lines" })
    val labels = Host.openView!!.tree!!.descendants().flatMap { it.modifier.elements }.map { it.label }
    // Only the bottom corners of the expanded content's background are rounded.
    assertTrue("background(islandBackground, rounded(0.dp, 0.dp, 4.dp, 4.dp))" in labels.toList())

    val others = run("click file10.txt", "click lf.txt", "action \"Toggle Chunk\"", "render")
    assertTrue(others.none { it.startsWith("editor") })
    // file10.txt is identical, and the crlf/lf pair differs only in endings, so both say
    // identical; the latter also shows both endings.
    assertEquals(2, others.count { it == "text Content is identical" })
    assertEquals(listOf("text CRLF", "text LF"), others.filter { it == "text CRLF" || it == "text LF" })

    val oneSided = run("click new.txt", "click old.txt", "render")
    // One-sided entries show the only text there is, painted as added or as deleted.
    assertTrue("line   1 │ new" in oneSided && "line   1 │ old" in oneSided)
    val paint = Host.openView!!.tree!!.descendants().flatMap { it.modifier.elements }.map { it.label }.filter { it.startsWith("background(diff") }
    assertEquals(listOf("background(diffAdded)", "background(diffDeleted)"), paint.toList())
  }

  @Test
  fun `patches with no path or with neither text get no plaque`() {
    Example(dir)
    // Records three patches: one with no path, one with a path but neither text, and one usable.
    // Only kept.txt gets a plaque, showing its name and folder.
    Host.undoApi.record("user", "dropped", listOf(UndoApi.PatchDelta(null, "a", "b"), UndoApi.PatchDelta(at("none.txt"), null, null),
                                                  UndoApi.PatchDelta(at("kept.txt"), "a", "b")))
    Host.open(ViewLocation(CrossFileChangeTabTypeId, CrossFileChangeTabLocation("user", "dropped", "Dropped")))
    val texts = Host.render().lines().map { it.trim() }.filter { it.startsWith("text ") }
    assertEquals(listOf("text kept.txt", "text " + dir.path), texts)
  }

  @Test
  fun `a delta navigates to its working copy at the line the current editor's caret maps to`() {
    file("before.txt", numbers())
    // f.txt has an extra first line and a changed line, so its line numbers run one ahead of
    // before.txt.
    file("f.txt", "inserted\n" + numbers { if (it == "7") "seven" else it })
    val out = run("open-changes before.txt:f.txt", "cursor 1", "action \"Navigate to File\"",
                  "caret left 10", "action \"Navigate to File\"", "caret right 10", "action \"Navigate to File\"")
    val navigations = out.filter { it.startsWith("navigate to editor: EditorLocation(file=${at("f.txt")}") }.map { it.substringAfter("positions=") }
    assertEquals(listOf("[Offset(offset=0)])", "[LineColumn(line=10, column=0)])", "[LineColumn(line=9, column=0)])"), navigations)
  }

  @Test
  fun `Diff Two Files in the file tree's menu opens the Diff tab on the two selected files`() {
    file("a.txt", "1\n2\n"); file("b.txt", "1\n3\n")
    // With one selected file the menu has no items.
    val out = run("files-menu a.txt b.txt", "action \"Diff Two Files\"", "location", "files-menu a.txt")
    assertEquals("menu: Diff Two Files", out[0])
    assertTrue(out[1].startsWith("DiffLocation(name=a.txt - b.txt, left=File(title=File(address=${at("a.txt")})"), out[1])
    assertTrue(out[1].endsWith("address=${at("b.txt")}))"), out[1])
    assertEquals("menu: (no items)", out[2])
  }

  @Test
  fun `the view state data expands, replaces and hands on its expansion`() {
    val (a, b, c) = listOf(at("a"), at("b"), at("c"))
    val state = DeltasViewStateData(listOf(a, b))
    // A new state expands every given file and scrolls to the first; an empty list gives no scroll
    // target.
    assertEquals(mapOf(a to true, b to true), state.expanded)
    assertEquals(a, state.scrollTo)
    assertNull(DeltasViewStateData(emptyList<FileAddress>()).scrollTo)
    val focused = state.copy(expanded = state.expanded.put(c, false), focus = DeltasViewFocusState.Delta(a))
    // Expanding c sets it to true, scrolls to it and keeps the focus. Expanding nothing only
    // clears the scroll target.
    val more = focused.expand(listOf(c))
    assertEquals(DeltasViewStateData(persistentMapOf(a to true, b to true, c to true), c, focused.focus), more)
    assertEquals(focused.copy(scrollTo = null), focused.expand(emptyList()))
    val map = ExpandedMapState(persistentMapOf(b to false), c)
    // setExpanded takes the map's entries and scroll target and keeps the focus; asExpandedMap
    // returns the same map.
    assertEquals(DeltasViewStateData(map.keys, c, focused.focus), focused.setExpanded(map))
    assertEquals(map, focused.setExpanded(map).asExpandedMap())
    // Built from the map alone, the state has no focus.
    assertEquals(DeltasViewStateData(map.keys, c, null), DeltasViewStateData(map))
  }

  @Test
  fun `a lone delta or the flag expands by default and a stored choice wins`() {
    val stored = mutableMapOf<FileAddress, Boolean>()
    // A stub that keeps expansion choices in a map; members these checks do not need throw.
    val state = object : DeltasViewState {
      override fun listState(): StateCell<ListState> = error("unused")
      override fun focusState(): StateCell<DeltasViewFocusState?> = error("unused")
      override fun scrollState(): StateCell<ScrollState> = error("unused")
      override fun getExpandedCount() = stored.count { it.value }
      override fun getExpanded(path: FileAddress, defaultValue: Boolean) = stored[path] ?: defaultValue
      override fun updateExpanded(path: FileAddress, expanded: Boolean) { stored[path] = expanded }
      override fun getScrollTo(): FileAddress? = null
      override fun updateScrollTo(value: FileAddress?) = Unit
    }
    // An item counts as expanded when its height key is not the collapsed one.
    fun expanded(vararg names: String) = DeltasListItemProvider(DeltasViewModel(names.map(::delta), state), { _, _ -> }, { _, _, _ -> })
      .let { provider -> names.indices.map { provider(object : ReadScope {}, it).heightKey != CollapsedDeltaHeightKey } }
    // Two deltas with no stored choice and the flag off stay collapsed; a lone delta expands.
    assertEquals(listOf(false, false), expanded("a", "b"))
    assertEquals(listOf(true), expanded("a"))
    try {
      FeatureFlags.expandGitDiffByDefault = true
      stored[at("b")] = false
      // With the flag on, a expands by default, while b's stored false still wins.
      assertEquals(listOf(true, false), expanded("a", "b"))
    } finally {
      // The flag is global, so it is reset even when an assertion fails.
      FeatureFlags.expandGitDiffByDefault = false
    }
  }

  @Test
  fun `the plaque's colours follow the cursor, then the focus on it, then the hover`() {
    // Returns the first background label and the primary text colour passed to the callback.
    fun colours(cursor: Boolean, focused: Boolean, hovered: Boolean): List<String> {
      var text = ""
      val root = render {
        DeltaRowClickableModifier(cursor, focused, {}, { _, colors -> text = colors.primaryText.name }, delta("a"),
                                  object : State<Boolean> { override val value = hovered })(this)
      }
      return listOf(root.descendants().flatMap { it.modifier.elements }.map { it.label }.first { it.startsWith("background(") }, text)
    }
    fun expected(background: String, text: String) =
      listOf("background($background over islandBackground, rounded(4.dp))", "$text over islandBackground")
    // Cursor with focus gives focused colours, and cursor without focus gives selected ones. Hover
    // alone gives hovered colours. With none of the three the background is plain, but the text
    // still uses the hovered colour.
    assertEquals(expected("ListItemBackgroundFocused", "ListItemTextFocused"), colours(cursor = true, focused = true, hovered = true))
    assertEquals(expected("ListItemBackgroundSelected", "ListItemTextSelected"), colours(cursor = true, focused = false, hovered = true))
    assertEquals(expected("ListItemBackgroundHovered", "ListItemTextHovered"), colours(cursor = false, focused = true, hovered = true))
    assertEquals(expected("islandBackground", "ListItemTextHovered"), colours(cursor = false, focused = false, hovered = false))
  }

  @Test
  fun `the builder says not renderable first and gives nothing without editors or a diff`() {
    Example(dir)
    // Two editors, each on its own copy of x.txt's text.
    val (left, right) = listOf("l", "r").map { id ->
      DB.transact { createDiffEditorEntity(Host.pluginScope, Host.window, id, at("x.txt"), Text.fromString("x\n")) }
    }
    var entries = listOf<PatchEntry?>()
    render {
      val l = editorForDiff(Host.pluginScope, left, null)
      val r = editorForDiff(Host.pluginScope, right, null)
      // Without editors, false gives NotRenderable and true gives null. Both editors with a null
      // third argument also give null.
      entries = listOf(PatchEntryBuilder().build(null, null, null, false), PatchEntryBuilder().build(null, null, null, true),
                       PatchEntryBuilder().build(l, r, null, true))
    }
    assertEquals(listOf(PatchEntry.NotRenderable, null, null), entries)
  }
}
