/*
 * Declares a database entity mixin with a required transient attribute that holds a
 * DeltasViewStateData, read back through the deltasViewState property.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.get

interface DeltasViewStateEntity : Entity {
  val deltasViewState: DeltasViewStateData
    get() = this[DeltasViewStateAttr]

  companion object : Mixin<DeltasViewStateEntity>(DeltasViewStateEntity::class) {
    val DeltasViewStateAttr = requiredTransient<DeltasViewStateData>("deltasViewState")
  }
}
