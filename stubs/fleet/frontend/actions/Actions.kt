// Stand-in for the host's action data: the window and the focused editor.
package fleet.frontend.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorEntityKey
import noria.model.ActionContext
import noria.model.DataKey

data class WindowEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity)
}

object FleetDataKeys {
  val Window = DataKey<WindowEntity>("window")
  val SelectedFiles = DataKey<List<FileAddress>>("selectedFiles")
}

val ActionContext.editorEntity: EditorEntity? get() = this[EditorEntityKey]
