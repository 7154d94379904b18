// The example plays the host's part: it starts the stand-in host, loads the plug-in through its start
// class, and runs a command script (see README.md) given as its argument, or read from standard input.
package fleet.diff.example

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.api.workspace.document.UndoApi
import fleet.common.document.EditorEntity
import fleet.common.document.loadFileDocument
import fleet.diff.common.ijDiff
import fleet.diff.frontend.ChangedFileItem
import fleet.diff.frontend.ChangesTreeModel
import fleet.diff.frontend.CrossFileChangeTabLocation
import fleet.diff.frontend.CrossFileChangeTabTypeId
import fleet.diff.frontend.DiffPlugin
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.createInlineDiff
import fleet.diff.frontend.changesTreeView
import fleet.diff.frontend.toggleDiffAtLine
import fleet.frontend.FeatureFlags
import fleet.frontend.Host
import fleet.frontend.IslandsLayoutKey
import fleet.frontend.VcsStatus
import fleet.frontend.show
import fleet.frontend.ui.editor.EditorEntityKey
import fleet.kernel.change
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.DiffLocation
import fleet.navigation.frontend.api.DiffSideLocation
import fleet.navigation.frontend.api.DiffTabTypeId
import noria.Node
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListState
import java.io.File

/**
 * Reads the script from the file named by the first argument, or else every line of standard input
 * until it ends. Prints each output line of the run in order.
 */
fun main(args: Array<String>) {
  val script = if (args.isNotEmpty()) File(args[0]).readLines() else generateSequence(::readLine).toList()
  Example().run(script).forEach(::println)
}

/** Runs the commands of a script against the host with the plug-in loaded; gives what they print. */
class Example(private val dir: File = File(".")) {
  /**
   * Collects every line the commands print, their "can't" notes and the host's navigations. It is
   * never cleared, so a second run also returns the first run's lines.
   */
  private val out = mutableListOf<String>()
  /**
   * The editor and diff from the latest inline command. While it is null, toggle-line and rediff
   * return false, which run reports as "can't".
   */
  private var inline: Pair<EditorEntity, DocumentDiff>? = null
  /**
   * Numbers the undo steps that open-changes records. It grows before use, so the first reference
   * is "step-1".
   */
  private var undoSteps = 0

  /**
   * The initializer runs once, when the class is first used and before any instance exists, so
   * every run finds the plug-in loaded.
   */
  companion object {
    /** The host loads the plug-in once a process, as it does when it starts. */
    init { Host.load(DiffPlugin()) }
  }

  fun run(lines: List<String>): List<String> {
    // Trimmed lines that are blank or start with # are skipped.
    for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      try {
        // A command that returns false or throws adds a "can't" line, with the exception when
        // there is one, so one bad line does not stop the script.
        if (!command(words(line), line)) out += "can't: $line"
      } catch (e: Exception) {
        out += "can't: $line ($e)"
      }
      // Navigations are drained after each line, so each one shows up under the command that
      // caused it and is not printed again.
      Host.navigations.forEach { out += it }
      Host.navigations.clear()
    }
    return out
  }

  /**
   * A quoted run becomes one word without its quotes; anything else splits at whitespace. For
   * example, open-diff "a b.txt" c.txt gives open-diff, a b.txt and c.txt.
   */
  private fun words(line: String): List<String> =
    Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()

  private fun address(path: String) = FileAddress.of(File(dir, path))

  /**
   * Dispatches on the first word and returns whether the command worked. An unknown word gives
   * false, and a missing argument throws. The edit text comes from the raw line split into at most
   * four parts, so its spaces survive. toggle-line takes a line counted from 1 and passes it on
   * counted from 0.
   */
  private fun command(w: List<String>, line: String): Boolean = when (w[0]) {
    "open-diff" -> Host.open(ViewLocation(DiffTabTypeId, DiffLocation("${w[1]} - ${w[2]}", DiffSideLocation.File(address(w[1])), DiffSideLocation.File(address(w[2]))))) != null
    "new-diff" -> Host.perform("New Empty Diff")
    "choose-file" -> { Host.fileChooserAnswer = address(w[1]); true }
    "edit" -> edit(w[1], w[2].toInt(), line.split(Regex("\\s+"), 4).getOrElse(3) { "" }.removeSurrounding("\""))
    "set" -> setting(w[1], w[2] == "on")
    "inline" -> inline(w[1], w[2])
    "toggle-line" -> inline?.let { (editor, diff) -> Host.run { change { toggleDiffAtLine(diff, editor, w[1].toInt() - 1, closeable = true) } }; true } ?: false
    "rediff" -> inline?.let { (editor, diff) ->
      DB.transact { diff[DocumentDiff.diffAttr] = ijDiff(diff.oldDocument.text, editor.document.text) }
      Host.settle(); true
    } ?: false
    "open-changes" -> openChanges(w.drop(1))
    "changes-tree" -> changesTree(w.drop(1))
    "cursor" -> cursor(w[1].toInt())
    "caret" -> caret(w[1], w[2].toInt())
    "files-menu" -> { out += "menu: " + Host.filesMenu(w.drop(1).map(::address)).joinToString { it.name }.ifEmpty { "(no items)" }; true }
    "render" -> { out += Host.render(); true }
    "location" -> { out += Host.location(); true }
    "action" -> { Host.render(); Host.perform(w[1], w.getOrNull(2)?.toInt() ?: 1) }
    "click" -> { Host.render(); Host.click(w[1], w.getOrNull(2)?.toInt() ?: 1) }
    else -> false
  }

  private fun setting(name: String, on: Boolean): Boolean {
    when (name) {
      "islands" -> IslandsLayoutKey.islandsEnabled = on
      "expand-by-default" -> FeatureFlags.expandGitDiffByDefault = on
      else -> return false
    }
    return true
  }

  /**
   * Renders first if the open view has no tree yet. Then it takes the editor node for the side,
   * searching within the given node when there is one. Returns null when there is no such node or
   * its view carries no editor entity.
   */
  private fun renderedEditor(side: String, within: Node? = null): Pair<Node, EditorEntity>? {
    if (Host.openView?.tree == null) Host.render()
    return Host.editor(side, within)?.let { (node, view) -> view.data.meta[EditorEntityKey]?.let { node to it } }
  }

  private fun edit(side: String, line: Int, text: String): Boolean {
    val (_, editor) = renderedEditor(side) ?: return false
    Host.edit(editor.document, line, text)
    return true
  }

  /**
   * Both files must load, or it returns false. The DocumentDiff kept is the last one found for the
   * new document, and last throws when there is none.
   */
  private fun inline(old: String, new: String): Boolean {
    val oldDocument = loadFileDocument(address(old)) ?: return false
    val newDocument = loadFileDocument(address(new)) ?: return false
    val editor = Host.run { createInlineDiff(oldDocument, newDocument, closeable = true) }
    inline = editor to entities(DocumentDiff.documentAttr, newDocument).last()
    Host.showEditor(editor)
    return true
  }

  /**
   * Each argument is old:new. A "-", or a path that is not a file, gives no text for that side.
   * The address is the new path unless that is "-", so a.txt:- records a.txt with its text before
   * and none after.
   */
  private fun openChanges(pairs: List<String>): Boolean {
    fun read(path: String) = if (path == "-") null else File(dir, path).takeIf { it.isFile }?.readText()
    val deltas = pairs.map { pair ->
      val (old, new) = pair.split(':', limit = 2)
      UndoApi.PatchDelta(address(if (new != "-") new else old), read(old), read(new))
    }
    val ref = "step-${++undoSteps}"
    Host.undoApi.record("user", ref, deltas)
    return Host.open(ViewLocation(CrossFileChangeTabTypeId, CrossFileChangeTabLocation("user", ref, "Undo step $undoSteps"))) != null
  }

  /**
   * Each argument is status:path or status:path:oldPath. A, M and D give added, modified and
   * removed, and any other letter gives moved. Every item starts selected.
   */
  private fun changesTree(changes: List<String>): Boolean {
    val items = changes.map { change ->
      val parts = change.split(':')
      val status = when (parts[0]) { "A" -> VcsStatus.Added; "M" -> VcsStatus.Modified; "D" -> VcsStatus.Removed; else -> VcsStatus.Moved }
      ChangedFileItem(address(parts[1]), status, parts.getOrNull(2)?.let(::address), FileAddress.of(dir))
    }
    Host.show("Changes") { changesTreeView(ChangesTreeModel(items, selection = items), actions = emptyList()) }
    return true
  }

  private fun list(): Pair<Node, ListModel>? {
    if (Host.openView?.tree == null) Host.render()
    return Host.openView?.tree?.descendants()?.firstNotNullOfOrNull { node -> (node.payload as? ListModel)?.let { node to it } }
  }

  private fun cursor(n: Int): Boolean {
    val (node, model) = list() ?: return false
    // The script counts rows from 1; the list state counts them from 0.
    model.listState.value = ListState(n - 1, focused = true)
    Host.focus(node)
    Host.render()
    return true
  }

  /**
   * Puts the caret in the given side's editor inside the list row under the cursor. That row is
   * the node of kind item at the cursor's index; with no list, the whole view is searched. The
   * line is passed on as given.
   */
  private fun caret(side: String, line: Int): Boolean {
    Host.render()
    val item = list()?.let { (_, model) -> model.listState.value.cursor }?.let { cursor ->
      Host.openView?.tree?.descendants()?.filter { it.kind == "item" }?.elementAtOrNull(cursor)
    }
    val (node, editor) = renderedEditor(side, item) ?: return false
    Host.caret(node, editor, line)
    return true
  }
}
