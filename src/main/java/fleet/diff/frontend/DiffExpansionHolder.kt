/*
 * Stores a set of expanded intervals for an editor as an entity, and as a document component
 * receives every document edit so it can react to the operation applied to the text.
 */
package fleet.diff.frontend

import andel.editor.DocumentComponent
import andel.intervals.Intervals
import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.EditorComponentEntity

data class DiffExpansionHolder(override val eid: EID) : EditorComponentEntity<DocumentComponent> {
  companion object : EntityType<DiffExpansionHolder>(DiffExpansionHolder::class, ::DiffExpansionHolder, EditorComponentEntity) {
    /**
     * Required transient attribute, so every holder has its intervals set at creation.
     */
    val ExpandedAttr = requiredTransient<Intervals<Long, Unit>>("expanded")
  }

  val expanded by ExpandedAttr
  override fun asComponent(changeScope: ChangeScope) = object : DocumentComponent {
    override fun edit(before: Text, after: Text, edit: Operation) {
      expanded.edit(edit)
    }
  }
}
