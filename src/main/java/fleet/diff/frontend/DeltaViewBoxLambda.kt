/*
 * Lays out one delta inside a box scope. It first places a fixed-height header box that carries
 * focus data and the sticky host. Only when the delta is expanded does it add the delta body,
 * styled as an island. Every input is captured at construction, so a change in expansion, cursor
 * or focus needs a new instance. The header and the body each get their own focus lambda built
 * from the same cursor flag.
 */
package fleet.diff.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import fleet.compose.foundation.focusData
import fleet.compose.foundation.overrideFocusData
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.ui.withModifier

// Renders the plaque of a delta and, when expanded, the delta content below it.
internal class DeltaViewBoxLambda(
  private val delta: Delta,
  private val isCursor: Boolean,
  private val expanded: Boolean,
  private val toggleExpanded: (ClosureContext) -> Unit,
  private val isFocused: Boolean,
  private val plaqueRenderer: DeltaPlaqueRenderer,
  private val deltaRenderer: DeltaRenderer,
  private val deltaFocusedElement: StateCell<DeltasViewFocusState?>,
) : (BoxScope) -> Unit {
  override fun invoke(scope: BoxScope) {
    with(scope) {
      val path = delta.path
      // The header gets zIndex 1 so it draws above the body that follows it in the same box, and
      // its height is pinned to PlaqueHeight.
      Box(
        Modifier
          .focusData(DeltaViewFocusLambda(isCursor, path))
          .zIndex(1f)
          .height(PlaqueHeight),
        content = DeltaStickyHostLambda(
          expanded = expanded,
          isCursor = isCursor,
          toggleExpanded = toggleExpanded,
          isFocused = isFocused,
          plaqueRenderer = plaqueRenderer,
          delta = delta,
        ),
      )
      // A collapsed delta renders only the header, and the body's background, padding and focus
      // override are skipped entirely.
      if (expanded) {
        // The body fills the remaining height and keeps 12 dp of padding at its bottom. Only its
        // bottom corners are rounded with IslandCornerRadius, so its top edge meets the header
        // square.
        withModifier(
          Modifier
            .fillMaxHeight()
            .padding(bottom = 12.dp)
            .background(
              color = theme[ThemeKeys.islandBackground],
              shape = RoundedCornerShape(
                bottomEnd = IslandCornerRadius,
                bottomStart = IslandCornerRadius,
              ),
            )
            .overrideFocusData(DeltaViewOverrideFocusLambda(isCursor,
                delta)),
          DeltaWithModifierLambda(deltaRenderer, delta, deltaFocusedElement),
        )
      }
    }
  }
}
