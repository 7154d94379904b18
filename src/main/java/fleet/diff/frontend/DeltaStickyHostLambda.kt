package fleet.diff.frontend

internal class DeltaStickyHostLambda(val expanded: kotlin.Boolean, val isCursor: kotlin.Boolean, val toggleExpanded: (noria.ClosureContext) -> kotlin.Unit, val isFocused: kotlin.Boolean, val plaqueRenderer: DeltaPlaqueRenderer, val delta: fleet.diff.frontend.Delta) : kotlin.Function1<androidx.compose.foundation.layout.BoxScope, kotlin.Unit> {
  override fun invoke(thisBox: androidx.compose.foundation.layout.BoxScope) {
    run {
      noria.impl.Runtime.enterScope(thisBox as noria.NoriaContext, 60)
      (thisBox as noria.NoriaContext).sticky(
        expanded,
        body = noria.impl.Runtime.closure(kotlin.arrayOf<kotlin.Any?>(isCursor, expanded, toggleExpanded, isFocused, plaqueRenderer, delta), DeltaStickyLambda(
          isCursor, expanded, toggleExpanded, isFocused, plaqueRenderer, delta)) as kotlin.Function1<noria.NoriaContext, kotlin.Unit>
      )
      noria.impl.Runtime.exitScope(thisBox as noria.NoriaContext)
    }
  }
}
