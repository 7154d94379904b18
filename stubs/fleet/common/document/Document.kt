// Stand-in for the host's documents and editors as entities: file documents, scratches, anchors.
package fleet.common.document

import andel.editor.CaretPosition
import andel.text.LineEnding
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import fleet.api.FileAddress
import fleet.kernel.Durable
import fleet.util.UID

data class DocumentEntity(override val eid: EID) : Entity {
  val text: Text by TextAttr
  val uid: UID by Durable.uidAttr
  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity, Durable) {
    val TextAttr = requiredTransient<Text>("text")
    val MediaTypeAttr = optionalTransient<String>("mediaType")
    val LanguageAttr = optionalTransient<String>("language")
  }
}

/** An entity that belongs to a document; it is deleted with it. */
interface DocumentComponentEntity : Entity {
  val document: DocumentEntity get() = this[documentAttr]
  companion object : Mixin<DocumentComponentEntity>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

data class DocumentFileEntity(override val eid: EID) : DocumentComponentEntity {
  val fileAddress: FileAddress by FileAddressAttr
  val savedLineSeparator: LineEnding? by SavedLineSeparatorAttr
  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity, DocumentComponentEntity) {
    val FileAddressAttr = requiredTransient<FileAddress>("fileAddress")
    val SavedLineSeparatorAttr = optionalTransient<LineEnding>("savedLineSeparator")
  }
}

data class ScratchEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val name: String by NameAttr
  companion object : EntityType<ScratchEntity>(ScratchEntity::class, ::ScratchEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE)
    val NameAttr = requiredTransient<String>("name")
    val WritableAttr = requiredTransient<Boolean>("writable")
  }
}

/** A position in a document that edits move along. */
data class AnchorEntity(override val eid: EID) : DocumentComponentEntity {
  val offset: Long by OffsetAttr
  companion object : EntityType<AnchorEntity>(AnchorEntity::class, ::AnchorEntity, DocumentComponentEntity) {
    val OffsetAttr = requiredTransient<Long>("offset")
  }
}

data class EditorEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val carets: List<CaretPosition> by CaretsAttr
  fun toValue(): EditorEntity = this
  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val CaretsAttr = requiredTransient<List<CaretPosition>>("carets")
  }
}

val DocumentEntity.documentFileEntity: DocumentFileEntity?
  get() = entities(DocumentComponentEntity.documentAttr, this).filterIsInstance<DocumentFileEntity>().firstOrNull()

@JvmName("documentFileEntityOf")
fun DocumentEntity.getDocumentFileEntity(): DocumentFileEntity? = documentFileEntity

val DocumentEntity.scratch: ScratchEntity? get() = entities(ScratchEntity.DocumentAttr, this).firstOrNull()

val DocumentEntity.isScratch: Boolean get() = scratch != null

val DocumentEntity.mediaType: String? get() = this[DocumentEntity.MediaTypeAttr]

@JvmName("mediaTypeOf")
fun DocumentEntity.getMediaType(): String? = mediaType

val DocumentEntity.languageId: String? get() = this[DocumentEntity.LanguageAttr]

fun ChangeScope.newDocument(text: Text, mediaType: String? = null, language: String? = null): DocumentEntity = new(DocumentEntity) {
  it[DocumentEntity.TextAttr] = text
  it[Durable.uidAttr] = UID.random()
  it[DocumentEntity.MediaTypeAttr] = mediaType
  it[DocumentEntity.LanguageAttr] = language
}

fun ChangeScope.createScratch(value: String, name: String, writable: Boolean, mediaType: String?, language: String?): ScratchEntity {
  val document = newDocument(Text.fromString(value), mediaType, language)
  return new(ScratchEntity) {
    it[ScratchEntity.DocumentAttr] = document
    it[ScratchEntity.NameAttr] = name
    it[ScratchEntity.WritableAttr] = writable
  }
}

fun ChangeScope.createAnchor(document: DocumentEntity, offset: Long): AnchorEntity = new(AnchorEntity) {
  it[DocumentComponentEntity.documentAttr] = document
  it[AnchorEntity.OffsetAttr] = offset
}

/** Runs [body] on an entity that other clients may share; this host has one client, so it just runs. */
fun <T> ChangeScope.maybeShared(entity: Entity, body: ChangeScope.() -> T): T = body()

/** The document of the file at [address], read from disk the first time; null when there is no such file. */
fun loadFileDocument(address: FileAddress): DocumentEntity? {
  entities(DocumentFileEntity.FileAddressAttr, address).firstOrNull()?.let { return it.document }
  val file = java.io.File(address.toString())
  if (!file.isFile) return null
  val text = Text.fromString(file.readText())
  return com.jetbrains.rhizomedb.DB.transact {
    val document = newDocument(text)
    new(DocumentFileEntity) {
      it[DocumentComponentEntity.documentAttr] = document
      it[DocumentFileEntity.FileAddressAttr] = address
      it[DocumentFileEntity.SavedLineSeparatorAttr] = LineEnding.detect(text)
    }
    document
  }
}
