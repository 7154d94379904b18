/*
 * Registers InlineDiffToolbar as an entity type so the database can hold it.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object DiffInterlineEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(
    InlineDiffToolbar
  )
}
