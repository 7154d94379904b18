/*
 * Builds the content of a hover-aware delta box. A single MutableInteractionSource is kept in the
 * Noria state slot across passes, and a hover State is collected from it. The box is then wrapped
 * with a hoverable modifier and a closure that builds DeltaRowClickableModifier with that state.
 * Remember and forget callbacks run with scopes protected, and any error they throw is logged. The
 * slot access and the modifier call each sit in their own enter/exit scope pair, and hover
 * collection runs between the two pairs.
 */
package fleet.diff.frontend

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.State
import androidx.compose.runtime.runtimeLogger
import androidx.compose.ui.Modifier

import noria.ClosureContext
import noria.NoriaContext
import noria.impl.Runtime
import noria.impl.loadAny
import noria.impl.storeAny
import noria.ui.withModifier

// Runs the body with the context's scopes marked as protected, restoring the previous flag afterwards.
private inline fun <T> NoriaContext.protecting(body: () -> T): T {
  // Without a state object there is no flag to set, so the body runs unchanged.
  val state = noriaState ?: return body()
  val oldValue = state.scopesProtected
  state.scopesProtected = true
  // The finally block restores the outer value even if the body throws, so nested calls keep the
  // caller's setting.
  try {
    return body()
  } finally {
    state.scopesProtected = oldValue
  }
}

internal class DeltaHoverBoxLambda(val isCursor: Boolean, val isFocused: Boolean, val toggleExpanded: (ClosureContext) -> Unit, val plaqueRenderer: DeltaPlaqueRenderer, val delta: Delta) : (BoxScope) -> Unit {
  override fun invoke(thisBox: BoxScope) {
    Runtime.enterScope(thisBox as NoriaContext, 55)
    // Remembers a single interaction source across recompositions of this box.
    // The key is the constant Unit, so a new source is created only when the stored key differs
    // or no value is stored yet.
    val key1 = Unit
    val key = thisBox.noriaState?.loadAny()
    thisBox.noriaState?.storeAny(key1)
    val current = thisBox.noriaState?.loadAny()
    // A match reuses the stored source. Otherwise the old value, if it observes remembering, is
    // told it was forgotten, and a fresh source is built.
    val remembered = when {
      key == key1 && current != null -> {
        current
      }
      else -> {
        if (current is RememberObserver) {
          thisBox.protecting {
            try {
              current.onForgotten()
            } catch (error: Throwable) {
              runtimeLogger.error(error, "Failed to call onForgotten on " + current)
            }
          }
        }
        thisBox.protecting {
          val source = MutableInteractionSource()
          when {
            // onRemembered is called only when state exists to hold the source.
            source is RememberObserver && thisBox.noriaState != null -> {
              try {
                source.onRemembered()
              } catch (error: Throwable) {
                runtimeLogger.error(error, "Failed to call onRemembered on " + source)
              }
            }
          }
          source
        }
      }
    }
    // Storing the result back lets the next pass find the same source.
    thisBox.noriaState?.storeAny(remembered)
    Runtime.exitScope(thisBox)
    // The cast holds only while this slot stores nothing but a MutableInteractionSource.
    val interactionSource = remembered as MutableInteractionSource
    val isHovered = interactionSource.noriaCollectIsHoveredAsState(thisBox)
    Runtime.enterScope(thisBox, 59)
    // The captured array repeats the lambda's arguments except isHovered.
    thisBox.withModifier(
      Modifier.hoverable(interactionSource),
      Runtime.closure(arrayOf<Any?>(isCursor, isFocused, toggleExpanded, plaqueRenderer, delta), DeltaRowClickableModifier(
        isCursor, isFocused, toggleExpanded, plaqueRenderer, delta, isHovered))
    )
    Runtime.exitScope(thisBox)
  }
  
  companion object {
    fun isHoveredValue(isHovered: State<Boolean>): Boolean {
      return isHovered.value
    }
  }
}
