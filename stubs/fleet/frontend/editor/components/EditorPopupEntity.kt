// Stand-in for the host's editor popups: an entity anchored in a document, shown by the renderer registered for its class.
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.document.AnchorEntity
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext
import kotlin.reflect.KClass

interface EditorPopupEntity : Entity {
  val anchor: AnchorEntity get() = this[anchorAttr]
  companion object : Mixin<EditorPopupEntity>(EditorPopupEntity::class) {
    val anchorAttr = requiredRef<AnchorEntity>("anchor", RefFlags.CASCADE_DELETE)
  }
}

class EditorPopupRenderer<T : EditorPopupEntity>(val type: KClass<T>, val render: NoriaContext.(T) -> Unit)

inline fun <reified T : EditorPopupEntity> ContributionScope.editorPopupRenderer(noinline render: NoriaContext.(T) -> Unit) {
  contributions += EditorPopupRenderer(T::class, render)
}
