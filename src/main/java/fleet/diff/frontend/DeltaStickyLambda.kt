package fleet.diff.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp

import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.ReadScope

internal class DeltaStickyLambda(val isCursor: kotlin.Boolean, val expanded: kotlin.Boolean, val toggleExpanded: (noria.ClosureContext) -> kotlin.Unit, val isFocused: kotlin.Boolean, val plaqueRenderer: DeltaPlaqueRenderer, val delta: fleet.diff.frontend.Delta) : kotlin.Function1<noria.NoriaContext, kotlin.Unit> {
  override fun invoke(sticky: noria.NoriaContext) {
    run {
      noria.impl.Runtime.enterScope(sticky, 54)
      // The actions modifier is built inside its own scope, 54, which closes before sizing and
      // background are added.
      val actionsModifier = sticky.DeltaActionsModifier(isCursor, expanded, delta, toggleExpanded)
      noria.impl.Runtime.exitScope(sticky)
      val sizedModifier = actionsModifier.height(PlaqueHeight)
      val backgroundModifier = sizedModifier.background((sticky as ReadScope).theme[ThemeKeys.islandBackground])
      val modifier = run {
        when {
          // When expanded, a 6.dp island in the same background is drawn below the plaque.
          // DeltaWithModifierLambda adds the same 6.dp to PlaqueHeight.
          expanded -> {
            backgroundModifier.drawTopIslandBelow(6.dp, (sticky as ReadScope).theme[ThemeKeys.islandBackground])
          }
          else -> backgroundModifier
        }
      }
      sticky.Box(
        modifier,
        content = noria.impl.Runtime.closure(kotlin.arrayOf<kotlin.Any?>(isCursor, isFocused, toggleExpanded, plaqueRenderer, delta), DeltaHoverBoxLambda(
          isCursor, isFocused, toggleExpanded, plaqueRenderer, delta)) as kotlin.Function1<androidx.compose.foundation.layout.BoxScope, kotlin.Unit>
      )
    }
  }
}
