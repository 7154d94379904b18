/*
 * Declares a rhizomedb entity for diff document markup that also acts as an editor component over
 * DocumentComponent. Each markup needs a DiffModalEntity owner, and that reference carries the
 * CASCADE_DELETE_BY flag.
 */
package fleet.diff.frontend

import andel.editor.DocumentComponent
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity

data class DiffMarkup(override val eid: Int) : DocumentMarkupEntity, EditorComponentEntity<DocumentComponent> {
  companion object : EntityType<DiffMarkup>(DiffMarkup::class, ::DiffMarkup, DocumentMarkupEntity, EditorComponentEntity) {
    val ownerAttr = requiredRef<DiffModalEntity>("owner", RefFlags.CASCADE_DELETE_BY)
  }

  val owner: DiffModalEntity by ownerAttr
}
