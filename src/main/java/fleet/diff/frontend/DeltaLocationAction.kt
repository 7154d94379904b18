/*
 * Asks deltaViewLocation for the delta's location in the context's editor and returns zero or one
 * result.
 */
package fleet.diff.frontend

import fleet.frontend.actions.editorEntity

import noria.model.ActionContext

internal class DeltaLocationAction(val delta: Delta) {
	suspend operator fun invoke(actionContext: ActionContext): List<Any> {
		return listOfNotNull(
			deltaViewLocation(delta,
				actionContext.editorEntity
			)
		)
	}
}
