/*
 * Ours-side conflict post-line that adds nothing to ConflictPostLine.
 */
package fleet.diff.frontend

import fleet.common.document.DocumentEntity

class OursPostline(document: DocumentEntity, id: Long) : ConflictPostLine(document, id)
