/*
 * Registers DiffMarkup as the only entity type this provider supplies.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object AddedLinesMarkupEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(DiffMarkup)
}
