/*
 * Postline value tying an added-lines fragment to its editor and diff modal.
 */
package fleet.diff.frontend

import andel.lines.Postline

import fleet.common.document.EditorEntity

class AddedLinesMarkupPostline(val editor: EditorEntity, val diffModalEntity: DiffModalEntity) : Postline
