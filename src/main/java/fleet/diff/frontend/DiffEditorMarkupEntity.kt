/*
 * Creates a DiffSideEditorMarkupEntity bound to the given document, with an empty
 * DiffSideEditorMarkup as its starting markup.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity

fun ChangeScope.emptyMarkup(document: DocumentEntity): DiffSideEditorMarkupEntity =
  DiffSideEditorMarkupEntity.new {
    it[DocumentComponentEntity.documentAttr] = document
    it[DiffSideEditorMarkupEntity.markupAttr] = DiffSideEditorMarkup()
  }
