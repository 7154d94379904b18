/*
 * Registers DiffSideEditorMarkupEntity as an entity type so the database can hold it.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object DiffEditorMarkupEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes = listOf(DiffSideEditorMarkupEntity)
}
