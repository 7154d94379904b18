package fleet.diff.frontend

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.runtimeLogger
import androidx.compose.ui.Modifier

import noria.NoriaContext
import noria.impl.loadAny
import noria.impl.storeAny
import noria.ui.withModifier

// Runs the body with the context's scopes marked as protected, restoring the previous flag afterwards.
private inline fun <T> NoriaContext.protecting(body: () -> T): T {
  // Without a noria state there is no flag to set, so the body runs unprotected.
  val state = noriaState ?: return body()
  val oldValue = state.scopesProtected
  state.scopesProtected = true
  try {
    return body()
  } finally {
    // Restores the saved value rather than false, so a nested call does not clear an outer call's
    // protection.
    state.scopesProtected = oldValue
  }
}

internal class DeltaHoverBoxLambda(val isCursor: kotlin.Boolean, val isFocused: kotlin.Boolean, val toggleExpanded: (noria.ClosureContext) -> kotlin.Unit, val plaqueRenderer: DeltaPlaqueRenderer, val delta: fleet.diff.frontend.Delta) : kotlin.Function1<androidx.compose.foundation.layout.BoxScope, kotlin.Unit> {
  override fun invoke(thisBox: androidx.compose.foundation.layout.BoxScope) {
    run {
      noria.impl.Runtime.enterScope(thisBox as noria.NoriaContext, 55)
      // Remembers a single interaction source across recompositions of this box.
      val rememberScope = thisBox as noria.NoriaContext
      // The key is the constant Unit, so a new source is created only when the stored key differs
      // or no value is stored yet.
      val key1 = Unit
      // The key slot is read, then overwritten with key1, before the value slot is read. Keep this
      // load/store sequence the same on every run.
      val key = kotlin.run run@ {
        return@run (rememberScope.noriaState)?.loadAny()
      }
      kotlin.run run@ {
        return@run (rememberScope.noriaState)?.storeAny(key1)
      }
      val current = kotlin.run run@ {
        return@run (rememberScope.noriaState)?.loadAny()
      }
      val remembered = run {
        when {
          // A null current means nothing was stored, or there is no noria state. Either way, a
          // fresh source is built.
          key == key1 && current != null -> {
            current
          }
          else -> {
            // The old value is released before its replacement is made. A failure is logged, not
            // rethrown, so creation still goes ahead.
            if (current is androidx.compose.runtime.RememberObserver) {
              rememberScope.protecting {
                try {
                  current.onForgotten()
                } catch (error: Throwable) {
                  runtimeLogger.error(error, "Failed to call onForgotten on " + current)
                }
              }
            }
            val created = rememberScope.protecting {
              run ui@{
                val source = MutableInteractionSource()
                when {
                  // onRemembered is called only when a state exists to store the source.
                  source is RememberObserver && rememberScope.noriaState != null -> {
                    try {
                      source.onRemembered()
                    } catch (error: Throwable) {
                      runtimeLogger.error(error, "Failed to call onRemembered on " + source)
                    }
                  }
                }
                return@ui source
              }
            }
            created
          }
        }
      }
      kotlin.run run@ {
        return@run (rememberScope.noriaState)?.storeAny(remembered)
      }
      // The remember scope closes before the hover state is collected, so that collection falls
      // outside scope 55.
      noria.impl.Runtime.exitScope(thisBox as noria.NoriaContext)
      val interactionSource = remembered as MutableInteractionSource
      val isHovered = interactionSource.noriaCollectIsHoveredAsState(thisBox as noria.NoriaContext)
      noria.impl.Runtime.enterScope(thisBox as noria.NoriaContext, 59)
      (thisBox as noria.NoriaContext).withModifier(
        Modifier.hoverable(interactionSource),
        noria.impl.Runtime.closure(kotlin.arrayOf<kotlin.Any?>(isCursor, isFocused, toggleExpanded, plaqueRenderer, delta), DeltaRowClickableModifier(
          isCursor, isFocused, toggleExpanded, plaqueRenderer, delta, isHovered)) as kotlin.Function1<noria.NoriaContext, kotlin.Unit>
      )
      noria.impl.Runtime.exitScope(thisBox as noria.NoriaContext)
    }
  }
  
  companion object {
    fun isHoveredValue(isHovered: androidx.compose.runtime.State<kotlin.Boolean>): kotlin.Boolean {
      return isHovered.value
    }
  }
}
