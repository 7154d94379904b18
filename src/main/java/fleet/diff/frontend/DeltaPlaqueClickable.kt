/*
 * Draws a delta's plaque as a Row. The Row's modifier is built from the background color key, and
 * its content is DeltaPlaqueContent, which renders the delta with the text color key.
 */
package fleet.diff.frontend

import androidx.compose.foundation.layout.Row
import androidx.compose.ui.graphics.Color
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.ThemeKey

internal class DeltaPlaqueClickable(
  private val backgroundColor: ThemeKey<Color>,
  private val textColor: ThemeKey<Color>,
  private val plaqueRenderer: DeltaPlaqueRenderer,
  private val delta: Delta,
) : (NoriaContext) -> Unit {

  override fun invoke(context: NoriaContext) {
    Runtime.enterScope(context, 57)
    Runtime.enterScope(context, 56)
    val modifier = context.DeltaPlaqueModifier(backgroundColor)
    // This exit closes the inner scope that was opened only for building the modifier, so the Row
    // is emitted in the outer scope.
    Runtime.exitScope(context)
    context.Row(
      modifier = modifier,
      propagateMinConstraints = true,
      content = Runtime.closure(
        arrayOf<Any?>(textColor, plaqueRenderer, delta),
        DeltaPlaqueContent(
          textColor = textColor,
          plaqueRenderer = plaqueRenderer,
          delta = delta,
        ),
      ),
    )
    Runtime.exitScope(context)
  }

}
