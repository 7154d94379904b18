/*
 * Builds the sticky plaque for a delta. The actions modifier is created inside its own runtime
 * scope and then given a height of PlaqueHeight and the island background. When expanded, a 6 dp
 * top island is also drawn below it. The box content is DeltaHoverBoxLambda, which adds hover
 * handling.
 */
package fleet.diff.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp

import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.ClosureContext
import noria.NoriaContext
import noria.impl.Runtime

internal class DeltaStickyLambda(val isCursor: Boolean, val expanded: Boolean, val toggleExpanded: (ClosureContext) -> Unit, val isFocused: Boolean, val plaqueRenderer: DeltaPlaqueRenderer, val delta: Delta) : (NoriaContext) -> Unit {
  override fun invoke(sticky: NoriaContext) {
    Runtime.enterScope(sticky, 54)
    val actionsModifier = sticky.DeltaActionsModifier(isCursor, expanded, delta, toggleExpanded)
    Runtime.exitScope(sticky)
    val sizedModifier = actionsModifier.height(PlaqueHeight)
    val backgroundModifier = sizedModifier.background(sticky.theme[ThemeKeys.islandBackground])
    // Only the expanded case adds drawTopIslandBelow, using the same background color as the
    // plaque.
    val modifier = when {
      expanded -> {
        backgroundModifier.drawTopIslandBelow(6.dp, sticky.theme[ThemeKeys.islandBackground])
      }
      else -> backgroundModifier
    }
    // expanded is not passed to the hover box; isFocused reaches the plaque only through it.
    sticky.Box(
      modifier,
      content = Runtime.closure(arrayOf<Any?>(isCursor, isFocused, toggleExpanded, plaqueRenderer, delta), DeltaHoverBoxLambda(
        isCursor, isFocused, toggleExpanded, plaqueRenderer, delta))
    )
  }
}
