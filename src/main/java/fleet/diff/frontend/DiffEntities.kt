/*
 * Declares the database entities of the diff views. A DocumentDiff pairs a document with its older
 * version and their SideBySideDiff. Each change shown in an editor is a DiffModalEntity that
 * refers to its editor, markup, toolbar and diff, and runs its cleanup when retracted. DiffTab
 * ties together a side-by-side tab's titles, its two DiffEditorEntity sides, its diff and its
 * markup. CrossFileChangeTabEntity holds an undo step's deltas and the diffs computed for them.
 */
package fleet.diff.frontend

import andel.text.LineEnding
import andel.text.TextRange
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.SideBySideDiff
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.navigation.frontend.api.DiffSideLocationTitle
import kotlinx.collections.immutable.PersistentMap
import kotlinx.serialization.Serializable

/**
 * One change shown in an editor: its markup, its interline or postline, and its toolbar. Deleting it
 * deletes its markup and toolbar and runs its cleanup.
 */
data class DiffModalEntity(override val eid: EID) : RetractableEntity {
  val editor: EditorEntity by editorAttr
  val closeable: Boolean by closeableAttr
  val revertible: Boolean by revertibleAttr
  /**
   * The id of this change's interval in the markup, which offset() looks up.
   */
  val intervalId: Long by intervalIdAttr
  /**
   * Run by onRetract with the retracting change scope; when it is null, nothing runs.
   */
  val cleanup: ((ChangeScope) -> Unit)? by cleanupAttr
  val diff: DocumentDiff? by diffAttr
  val markup: DiffMarkup? by markupAttr
  val toolbar: InlineDiffToolbar? by toolbarAttr

  /** Where the change starts now: its interval in the editor's markup follows the document's edits. */
  fun offset(): Long? = markup?.intervals?.asIterable()?.firstOrNull { it.id == intervalId }?.from

  /**
   * Runs the cleanup inside the change that deletes the entity, so whatever the cleanup does lands
   * in that same change.
   */
  override fun onRetract(changeScope: ChangeScope) {
    cleanup?.invoke(changeScope)
  }

  companion object : EntityType<DiffModalEntity>(DiffModalEntity::class, ::DiffModalEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val closeableAttr = requiredTransient<Boolean>("closeable")
    val revertibleAttr = requiredTransient<Boolean>("revertible")
    val intervalIdAttr = requiredTransient<Long>("intervalId")
    val cleanupAttr = optionalTransient<(ChangeScope) -> Unit>("cleanup")
    val diffAttr = optionalRef<DocumentDiff>("diff")
    val markupAttr = optionalRef<DiffMarkup>("markup")
    val toolbarAttr = optionalRef<InlineDiffToolbar>("toolbar", RefFlags.CASCADE_DELETE)
  }
}

/** The diff of a document against its older version; modals are rebuilt when it changes. */
data class DocumentDiff(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val oldDocument: DocumentEntity by oldDocumentAttr
  val diff: SideBySideDiff by diffAttr

  companion object : EntityType<DocumentDiff>(DocumentDiff::class, ::DocumentDiff) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val oldDocumentAttr = requiredRef<DocumentEntity>("oldDocument", RefFlags.CASCADE_DELETE_BY)
    /**
     * Replaced as a whole when the texts are diffed again, as the example's rediff command does.
     */
    val diffAttr = requiredTransient<SideBySideDiff>("diff")
  }
}

/** The toolbar of one inline change, shown as an editor popup with the islands layout. */
data class InlineDiffToolbar(override val eid: EID) : EditorComponentEntity<Nothing>, DocumentComponentEntity, EditorPopupEntity {
  val fragmentType: DiffFragmentType by fragmentTypeAttr
  val revertChunk: ApplyChunk? by revertChunkAttr
  val textRange: TextRange by textRangeAttr

  /** Closes the change it belongs to, leaving the text as it is. */
  fun close(changeScope: ChangeScope) {
    // Deletes every modal entity that refers to this toolbar; the document is not edited.
    entities(DiffModalEntity.toolbarAttr, this).forEach { changeScope.delete(it) }
  }

  companion object : EntityType<InlineDiffToolbar>(InlineDiffToolbar::class, ::InlineDiffToolbar,
                                                   EditorComponentEntity, DocumentComponentEntity, EditorPopupEntity) {
    val fragmentTypeAttr = requiredTransient<DiffFragmentType>("fragmentType")
    val revertChunkAttr = optionalTransient<ApplyChunk>("revertChunk")
    val textRangeAttr = requiredTransient<TextRange>("textRange")
  }
}

/**
 * Has no attributes; it exists to be referred to, as DiffTab's editorsOwner is.
 */
data class EditorsOwner(override val eid: EID) : Entity {
  companion object : EntityType<EditorsOwner>(EditorsOwner::class, ::EditorsOwner)
}

/** One side's editor of a diff view, found again by its owner and id. */
data class DiffEditorEntity(override val eid: EID) : Entity {
  val owner: Entity by ownerAttr
  val id: String by idAttr
  val editor: EditorEntity by editorAttr
  val document: DocumentEntity by documentAttr
  val lineSeparator: LineEnding? by lineSeparatorAttr

  companion object : EntityType<DiffEditorEntity>(DiffEditorEntity::class, ::DiffEditorEntity) {
    val ownerAttr = requiredRef<Entity>("owner", RefFlags.CASCADE_DELETE_BY)
    val idAttr = requiredTransient<String>("id")
    val editorAttr = requiredRef<EditorEntity>("editor")
    val documentAttr = requiredRef<DocumentEntity>("document")
    val lineSeparatorAttr = optionalTransient<LineEnding>("lineSeparator")
  }
}

/**
 * Wraps one side's DiffSideEditorMarkup as a component of a document.
 */
data class DiffSideEditorMarkupEntity(override val eid: EID) : DocumentComponentEntity {
  val markup: DiffSideEditorMarkup by markupAttr

  companion object : EntityType<DiffSideEditorMarkupEntity>(DiffSideEditorMarkupEntity::class, ::DiffSideEditorMarkupEntity, DocumentComponentEntity) {
    val markupAttr = requiredTransient<DiffSideEditorMarkup>("markup")
  }
}

/**
 * One side-by-side diff tab: a title and an editor for each side, their markup, the diff, and the
 * owner of its editors.
 */
data class DiffTab(override val eid: EID) : Entity {
  val name: String by nameAttr
  val leftSideTitle: DiffSideLocationTitle by leftSideTitleAttr
  val rightSideTitle: DiffSideLocationTitle by rightSideTitleAttr
  val editorsOwner: EditorsOwner by editorsOwnerAttr
  val leftEditor: DiffEditorEntity by leftEditorAttr
  val rightEditor: DiffEditorEntity by rightEditorAttr
  val diff: SideBySideDiff by diffAttr
  val leftMarkup: DiffSideEditorMarkupEntity by leftMarkupAttr
  val rightMarkup: DiffSideEditorMarkupEntity by rightMarkupAttr

  companion object : EntityType<DiffTab>(DiffTab::class, ::DiffTab) {
    val nameAttr = requiredTransient<String>("name")
    val leftSideTitleAttr = requiredTransient<DiffSideLocationTitle>("leftSideTitle")
    val rightSideTitleAttr = requiredTransient<DiffSideLocationTitle>("rightSideTitle")
    val editorsOwnerAttr = requiredRef<EditorsOwner>("editorsOwner", RefFlags.CASCADE_DELETE)
    val leftEditorAttr = requiredRef<DiffEditorEntity>("leftEditor")
    val rightEditorAttr = requiredRef<DiffEditorEntity>("rightEditor")
    val diffAttr = requiredTransient<SideBySideDiff>("diff")
    val leftMarkupAttr = requiredRef<DiffSideEditorMarkupEntity>("leftMarkup")
    val rightMarkupAttr = requiredRef<DiffSideEditorMarkupEntity>("rightMarkup")
  }
}

/** The tab of the files one global undo step changed, with the diffs computed so far. */
data class CrossFileChangeTabEntity(override val eid: EID) : DeltasViewStateEntity {
  /**
   * Both properties are settable, so a change can replace the tab's deltas and diffs.
   */
  var deltas: List<PatchEntryDelta> by deltasAttr
  /**
   * Keyed by file address, with one diff per file.
   */
  var diffs: PersistentMap<FileAddress, SideBySideDiff> by diffsAttr

  companion object : EntityType<CrossFileChangeTabEntity>(CrossFileChangeTabEntity::class, ::CrossFileChangeTabEntity, DeltasViewStateEntity) {
    val deltasAttr = requiredTransient<List<PatchEntryDelta>>("deltas")
    val diffsAttr = requiredTransient<PersistentMap<FileAddress, SideBySideDiff>>("diffs")
  }
}

/**
 * Identifies the undo step by user and log reference, and gives the tab its title. The example
 * records these as "user" and "step-N", titled "Undo step N". Being Serializable, the location can
 * be stored and read back.
 */
@Serializable
data class CrossFileChangeTabLocation(val userId: String, val globalUndoLogRef: String, val displayName: String)

class DeltasViewStateEntityGeneratedSchema
