/*
 * Wraps a delta's plaque in a clickable area. It picks background and text theme keys from the
 * cursor, focus and hover state and passes them to DeltaPlaqueClickable as the content. The click
 * handler is DeltaRowClickCallback, built from toggleExpanded.
 */
package fleet.diff.frontend

import androidx.compose.runtime.State
import fleet.compose.theme.keys.ThemeKeys
import noria.ClosureContext
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.Propagate
import noria.ui.components.clickable

internal class DeltaRowClickableModifier(
  private val isCursor: Boolean,
  private val isFocused: Boolean,
  private val toggleExpanded: (ClosureContext) -> Unit,
  private val plaqueRenderer: DeltaPlaqueRenderer,
  private val delta: Delta,
  private val isHovered: State<Boolean>,
) : (NoriaContext) -> Unit {

  override fun invoke(context: NoriaContext) {
    // plaque background and text keys by cursor, focus and hover state
    val (backgroundColor, textColor) = when {
      // The cursor takes priority over hover. For example, with isCursor true and isFocused false,
      // the Selected keys are used whatever isHovered holds.
      isCursor && isFocused -> ThemeKeys.ListItemBackgroundFocused to ThemeKeys.ListItemTextFocused
      isCursor -> ThemeKeys.ListItemBackgroundSelected to ThemeKeys.ListItemTextSelected
      // Only a row without the cursor reacts to hover, and the value is read when invoke runs.
      isHovered.value -> ThemeKeys.ListItemBackgroundHovered to ThemeKeys.ListItemTextHovered
      else -> ThemeKeys.islandBackground to ThemeKeys.ListItemTextHovered
    }

    Runtime.enterScope(context, 58)
    context.clickable(
      Runtime.closure(
        arrayOf<Any?>(toggleExpanded),
        DeltaRowClickCallback(toggleExpanded)
      ),
      propagate = Propagate.CONTINUE,
      content = Runtime.closure(
        arrayOf<Any?>(backgroundColor, textColor, plaqueRenderer, delta),
        DeltaPlaqueClickable(
          backgroundColor = backgroundColor,
          textColor = textColor,
          plaqueRenderer = plaqueRenderer,
          delta = delta
        ),
      ),
    )
    Runtime.exitScope(context)
  }

}
