/*
 * Six text attribute keys for diff highlighting, one for each mix of fragment or word level and
 * side.
 */
package fleet.diff.frontend

import noria.model.components.editor.TextAttributesKey

data class MarkupColors(
  val onlyOurFragment: TextAttributesKey,
  val notOnlyOurFragment: TextAttributesKey,
  val onlyTheirFragment: TextAttributesKey,
  val onlyOurWord: TextAttributesKey,
  val onlyTheirWord: TextAttributesKey,
  val notOnlyOurWord: TextAttributesKey,
)
