/*
 * Interline for a diff fragment that carries a highlight color, an optional top padding and
 * optional gutter content; it starts unfocusable and passes events on.
 */
package fleet.diff.frontend

import andel.lines.Interline
import andel.lines.LineBasedHeight
import noria.NoriaContext
import noria.model.components.editor.TextAttributesKey

class DiffFragmentInterline(
  override val height: LineBasedHeight,
  override val binding: Interline.Binding,
  val color: TextAttributesKey,
  val topPadding: LineBasedHeight = LineBasedHeight.ZERO,
  val gutterContent: ((NoriaContext) -> Unit)? = null,
) : Interline {
  /**
   * The setter is private, so only this class can make it focusable.
   */
  override var focusable: Boolean = false
    private set

  override val propagateEvents: Boolean = true
}
