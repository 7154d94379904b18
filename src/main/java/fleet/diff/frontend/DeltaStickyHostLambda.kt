/*
 * Places the delta plaque in a sticky container inside one entered runtime scope. The sticky call
 * gets the expanded flag and a closure that builds DeltaStickyLambda from all six fields.
 */
package fleet.diff.frontend

import androidx.compose.foundation.layout.BoxScope

import noria.ClosureContext
import noria.NoriaContext
import noria.impl.Runtime

internal class DeltaStickyHostLambda(val expanded: Boolean, val isCursor: Boolean, val toggleExpanded: (ClosureContext) -> Unit, val isFocused: Boolean, val plaqueRenderer: DeltaPlaqueRenderer, val delta: Delta) : (BoxScope) -> Unit {
  override fun invoke(thisBox: BoxScope) {
    Runtime.enterScope(thisBox as NoriaContext, 60)
    thisBox.sticky(
      expanded,
      body = Runtime.closure(arrayOf<Any?>(isCursor, expanded, toggleExpanded, isFocused, plaqueRenderer, delta), DeltaStickyLambda(
        isCursor, expanded, toggleExpanded, isFocused, plaqueRenderer, delta))
    )
    Runtime.exitScope(thisBox)
  }
}
