/*
 * An entity class that binds an entity id and schema to DeltasViewStateEntity and delegates the
 * state property to the interface's attribute lookup.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.impl.BaseEntity

class DeltasViewStateEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: DeltasViewStateEntityGeneratedSchema,
) : BaseEntity(eid, DeltasViewStateEntity::class, initialized), DeltasViewStateEntity {
  override val deltasViewState: DeltasViewStateData
    get() = super<DeltasViewStateEntity>.deltasViewState
}
