// Stand-in for the host's view types: how a plug-in opens a view on a location, renders it and names its location.
package fleet.frontend.navigation

import andel.text.charSequence
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.KSerializer
import noria.NoriaContext
import noria.model.ThemeKey

class RenderOptions

sealed class NavigationCaretPosition {
  data class Offset(val offset: Long) : NavigationCaretPosition()
  data class LineColumn(val line: Int, val column: Int = 0) : NavigationCaretPosition()
}

/** Where an editor view opens: its file (or document) and its caret positions. */
data class EditorLocation(val file: FileAddress?, val documentName: String, val positions: List<NavigationCaretPosition>)

val editorViewTypeId = ViewTypeId<EditorLocation>("editor")

fun currentLocation(editor: EditorEntity): EditorLocation = editor.document.let { document: DocumentEntity ->
  EditorLocation(document.documentFileEntity?.fileAddress, document.uid.toString(), listOf(NavigationCaretPosition.Offset(editor.multiCaret.primaryCaret.offset)))
}

class ViewHeader {
  var displayName: String = ""
  var tooltipText: String? = null
  var icon: ThemeKey<String>? = null
}

class View(val entity: Entity) {
  val header = ViewHeader()
  internal var location: (() -> Any?)? = null
  internal var renderer: (NoriaContext.(RenderOptions) -> Unit)? = null

  fun header(body: ViewHeader.() -> Unit) { header.body() }
  fun currentLocation(body: () -> Any?) { location = body }
  fun Renderer(body: NoriaContext.(RenderOptions) -> Unit) { renderer = body }
  fun currentLocation(): Any? = location?.invoke()
  fun render(context: NoriaContext) { renderer?.invoke(context, RenderOptions()) }
}

class NewAction {
  var name: String = ""
  val tags = mutableListOf<String>()
  val aliases = mutableListOf<String>()
  fun tag(tag: String) { tags += tag }
  fun alias(alias: String) { aliases += alias }
}

class OpenScope {
  fun View(entity: Entity, body: View.() -> Unit): View = View(entity).apply(body)
}

class DefaultLocationScope<T> {
  internal var newAction: NewAction? = null
  internal var location: (() -> T)? = null
  fun defineNewAction(body: NewAction.() -> Unit) { newAction = NewAction().apply(body) }
  fun DefaultLocation(body: () -> T) { location = body }
}

class ViewType<T>(val id: ViewTypeId<T>, val serializer: KSerializer<T>) {
  var displayName: String = ""
  var icon: ThemeKey<String>? = null
  internal var open: (suspend OpenScope.(ViewLocation<T>, T) -> View?)? = null
  var defaults: DefaultLocationScope<T>? = null
    private set

  fun Open(body: suspend OpenScope.(T) -> View?) { open = { _, location -> body(location) } }
  @JvmName("openWithViewLocation")
  fun Open(body: suspend OpenScope.(ViewLocation<T>, T) -> View?) { open = body }
  fun defaultLocation(body: DefaultLocationScope<T>.() -> Unit) { defaults = DefaultLocationScope<T>().apply(body) }

  suspend fun open(location: T): View? = open?.invoke(OpenScope(), ViewLocation(id, location), location)
}

fun <T> ContributionScope.viewType(id: ViewTypeId<T>, serializer: KSerializer<T>, body: ViewType<T>.() -> Unit) {
  contributions += ViewType(id, serializer).apply(body)
}

/** Asks the host to go to [location]: it opens that view type there, or reports where it would go. */
fun navigate(location: ViewLocation<*>) {
  fleet.frontend.Host.navigate(location)
}
