// Stand-in for the host IDE itself: it owns the database and event loop, loads a plug-in through its start,
// keeps what the plug-in registered, opens views, renders them to text and plays the user's part on them.
package fleet.frontend

import andel.operation.Operation
import andel.text.Text
import andel.text.line
import andel.text.lineRange
import androidx.compose.ui.ActionsElement
import androidx.compose.ui.ClickElement
import androidx.compose.ui.FocusDataElement
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.api.toFile
import fleet.api.workspace.document.UndoApi
import fleet.common.document.AnchorEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.ScratchEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.newDocument
import fleet.common.undo.Services
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.WindowEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.EditorTabRelationEntity
import fleet.frontend.editor.editDocument
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtender
import fleet.frontend.navigation.View
import fleet.frontend.navigation.ViewType
import fleet.frontend.ui.editor.EditorView
import fleet.frontend.ui.editor.editorData
import fleet.frontend.ui.editor.editorWithGutterView
import fleet.frontend.ui.editor.EditorSettings
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.Worker
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.launch
import noria.Frame
import noria.Node
import noria.NoriaContext
import noria.ReadScope
import noria.impl.Runtime
import noria.model.Action
import noria.model.ActionContext
import noria.model.DataKey
import noria.model.buildAction
import noria.model.ActionId
import noria.ui.components.editor.GutterSide

object Host {
  lateinit var pluginScope: PluginScope
    private set
  val contributions = mutableListOf<Any>()
  inline fun <reified T> contributions(): List<T> = contributions.filterIsInstance<T>()
  val actions: List<Action> get() = contributions<Action>()

  val undoApi = UndoApi()
  var fileChooserAnswer: FileAddress? = null
  lateinit var window: WindowEntity
    private set
  /** Where the host was asked to navigate, in order. */
  val navigations = mutableListOf<String>()

  class OpenView(val view: View, val frame: Frame) {
    var tree: Node? = null
  }

  var openView: OpenView? = null
    private set
  private var menu: List<MenuItem> = emptyList()

  /** Starts the host's own parts, then loads [plugin] through its start. */
  fun load(plugin: Plugin) {
    DB.register(listOf(DocumentEntity, DocumentFileEntity, ScratchEntity, AnchorEntity, EditorEntity, EditorLayoutEntity,
                       EditorTabRelationEntity, WindowEntity))
    Services.registry[UndoApi] = undoApi
    pluginScope = PluginScope()
    val scope = ContributionScope(pluginScope)
    with(plugin) { scope.start() }
    contributions.addAll(scope.contributions)
    contributions<EntityTypeProvider>().forEach { DB.register(it.entityTypes) }
    for (type in contributions<ViewType<*>>()) {
      val defaults = type.defaults ?: continue
      val newAction = defaults.newAction ?: continue
      contributions += buildAction(ActionId("new-${type.id.id}"), newAction.name) {
        callback { navigate(ViewLocation(type.id as ViewTypeId<Any?>, defaults.location!!.invoke())) }
      }
    }
    window = DB.transact { new(WindowEntity) {} }
    contributions<Worker>().forEach { worker -> Kernel.scope.launch { worker.body(this) } }
    settle()
  }

  fun settle() {
    check(Kernel.settle()) { "the event loop did not settle" }
  }

  /** Runs [body] on the loop and settles; gives its result. */
  fun <T> run(body: suspend () -> T): T {
    var result: Result<T>? = null
    Kernel.scope.launch { result = runCatching { body() } }
    settle()
    return result!!.getOrThrow()
  }

  /** Opens the view type of [location] on it; false when the type opened no view. */
  @Suppress("UNCHECKED_CAST")
  fun navigate(location: ViewLocation<*>): Boolean {
    val type = contributions<ViewType<*>>().firstOrNull { it.id == location.viewTypeId } as ViewType<Any?>?
    if (type == null) {
      navigations += "navigate to ${location.viewTypeId.id}: ${location.location}"
      return true
    }
    Kernel.scope.launch {
      type.open(location.location)?.let { view -> openView = OpenView(view, Frame(::actionContext)) }
    }
    return true
  }

  fun open(location: ViewLocation<*>): View? {
    openView = null
    navigate(location)
    settle()
    return openView?.view
  }

  /** Shows a plain editor, as the host does for an editor a caller hands it. */
  fun showEditor(editor: EditorEntity) {
    val view = View(editor).apply {
      header { displayName = editor.document.documentFileEntity?.fileAddress?.path?.name ?: "editor" }
      Renderer {
        val data = editorData(editor, null, BoundedOpenMap.empty<fleet.frontend.ui.editor.EditorSettingsDomain, Any?>())
        editorWithGutterView(object : androidx.compose.runtime.State<noria.ui.components.editor.EditorData> { override val value = data }, data.model)
      }
    }
    showView(view)
  }

  fun showView(view: View) {
    openView = OpenView(view, Frame(::actionContext))
  }

  /** Renders the open view until what its render started has settled; gives the printed tree. */
  fun render(): String {
    val open = openView ?: return "no view is open"
    var tree: Node
    var rounds = 0
    do {
      settle()
      open.frame.startedWork = false
      tree = Node("view", open.view.header.displayName)
      val context = NoriaContext(open.frame, tree)
      Runtime.rendering(context) { open.view.render(context) }
      open.tree = tree
    } while (open.frame.startedWork && ++rounds < 20)
    settle()
    val header = open.view.header
    return buildString {
      append("tab ").append(header.displayName)
      header.tooltipText?.let { append("  (tooltip: ").append(it).append(")") }
      header.icon?.let { append("  [").append(it.name).append("]") }
      append('\n')
      print(tree, 1, this)
    }
  }

  private fun labels(node: Node): List<String> = node.modifier.elements.map { it.label }
    .filter { it.startsWith("actions(") || it == "clickable" || it.startsWith("tooltip(") || it.startsWith("hoverable") }

  private fun print(node: Node, indent: Int, out: StringBuilder) {
    val labels = labels(node)
    val shown = node.text.isNotEmpty() || labels.isNotEmpty()
    if (shown) {
      out.append("  ".repeat(indent)).append(node.kind)
      if (node.text.isNotEmpty()) out.append(' ').append(node.text)
      if (labels.isNotEmpty()) out.append("  {").append(labels.joinToString("; ")).append('}')
      out.append('\n')
    }
    node.children.forEach { print(it, if (shown) indent + 1 else indent, out) }
  }

  fun location(): String = openView?.view?.currentLocation()?.toString() ?: "no location"

  private fun nodes(): Sequence<Node> = openView?.tree?.descendants() ?: emptySequence()

  /** The data an action sees at [node]: the focus data of the focused node and of the node's ancestors, and the window. */
  fun actionContext(node: Node): ActionContext {
    val data = LinkedHashMap<DataKey<*>, Any?>()
    val focused = openView?.frame?.focusedKey?.let { key -> nodes().firstOrNull { it.key == key } }
    for (from in listOfNotNull(node, focused)) {
      from.ancestors.toList().asReversed().forEach { n ->
        n.modifier.elements.filterIsInstance<FocusDataElement>().forEach { data.putAll(it.data()) }
      }
    }
    data[FleetDataKeys.Window] = window
    return ActionContext(node, data)
  }

  /** Performs the action titled [title] on the [n]-th node that offers it, or on the last menu's item. */
  fun perform(title: String, n: Int = 1): Boolean {
    menu.firstOrNull { it.name == title }?.let { item -> menu = emptyList(); item.perform(); settle(); return true }
    val node = nodes().filter { node ->
      node.modifier.elements.filterIsInstance<ActionsElement>().any { e -> e.actions.any { it.title == title } }
    }.drop(n - 1).firstOrNull()
    val done = if (node != null) {
      val action = node.modifier.elements.filterIsInstance<ActionsElement>().flatMap { it.actions }.first { it.title == title }
      action.perform(actionContext(node))
    } else {
      actions.firstOrNull { it.title == title }?.perform(ActionContext(null, mapOf(FleetDataKeys.Window to window))) ?: false
    }
    settle()
    return done
  }

  /** Clicks the [n]-th node whose text contains [label]: the nearest click handler at or above it runs. */
  fun click(label: String, n: Int = 1): Boolean {
    val node = nodes().filter { label in it.text }.drop(n - 1).firstOrNull() ?: return false
    val target = node.ancestors.firstOrNull { it.modifier.elements.any { e -> e is ClickElement } } ?: return false
    target.modifier.elements.filterIsInstance<ClickElement>().first().onClick(target.context)
    settle()
    return true
  }

  /** The editors of the last render, in order. */
  fun editors(): List<Pair<Node, EditorView>> = nodes().mapNotNull { node -> (node.payload as? EditorView)?.let { node to it } }.toList()

  fun editor(side: String, within: Node? = null): Pair<Node, EditorView>? {
    val all = editors().filter { (node, _) -> within == null || node.ancestors.contains(within) }
      .filter { (node, _) -> node.ancestors.drop(1).none { it.payload is EditorView } }
    return when (side) {
      "left" -> all.firstOrNull { it.second.side == GutterSide.Left }
      "right" -> all.firstOrNull { it.second.side == GutterSide.Right }
      else -> all.firstOrNull()
    }
  }

  /** The user types: line [line] (1-based) of [document] becomes [text]; a line past the end is appended. */
  fun edit(document: DocumentEntity, line: Int, text: String) {
    val view = document.text.view()
    val operation = if (line <= view.lineCount) {
      val range = view.lineRange((line - 1).line)
      Operation(range.start, range.end, text)
    } else {
      Operation(view.charCount, view.charCount, (if (view.charCount == 0L) "" else "\n") + text)
    }
    DB.transact { editDocument(document, operation) }
    settle()
  }

  /** Puts the caret on [line] of the editor and the focus on it. */
  fun caret(node: Node, editor: EditorEntity, line: Int) {
    val view = editor.document.text.view()
    val offset = view.lineStartOffset((line - 1).coerceIn(0, view.lineCount - 1).line)
    DB.transact { set(editor, EditorEntity.CaretsAttr, listOf(andel.editor.CaretPosition(offset))) }
    openView?.frame?.focusedKey = node.key
    settle()
  }

  fun focus(node: Node) { openView?.frame?.focusedKey = node.key }

  /** The file tree's context menu on [files]: the items the registered extenders offer. */
  fun filesMenu(files: List<FileAddress>): List<MenuItem> {
    val context = ActionContext(null, mapOf(FleetDataKeys.Window to window, FleetDataKeys.SelectedFiles to files))
    val scope = object : ReadScope {}
    menu = contributions<FilesTreeMenuExtender>().flatMap { with(it) { scope.menuItems(context) } }
    return menu
  }
}

/** Shows what [render] draws as the open view, as the host does for a view a caller hands it. */
fun Host.show(name: String, render: NoriaContext.() -> Unit) {
  showView(View(window).apply {
    header { displayName = name }
    Renderer { render() }
  })
}
