/*
 * Builds the plaque's text colors and passes them, with the delta, to the plaque renderer inside a
 * Row.
 */
package fleet.diff.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.ReadScope
import noria.model.ThemeKey

internal class DeltaPlaqueContent(
  private val textColor: ThemeKey<Color>,
  private val plaqueRenderer: DeltaPlaqueRenderer,
  private val delta: Delta,
) : (RowScope) -> Unit {

  override fun invoke(scope: RowScope) {
    // The RowScope is cast to ReadScope to read the theme and later to NoriaContext for the
    // renderer, so the scope passed in must be both.
    val theme = (scope as ReadScope).theme
    // Both colors are composited over the island background, so a translucent theme color gives an
    // opaque result.
    val colors = DeltaPlaqueTextColors(
      theme[textColor].compositeOver(theme[ThemeKeys.islandBackground]),
      theme[ThemeKeys.ListItemTextSecondary].compositeOver(theme[ThemeKeys.islandBackground]),
    )
    plaqueRenderer(scope as NoriaContext, delta, colors)
  }

}
