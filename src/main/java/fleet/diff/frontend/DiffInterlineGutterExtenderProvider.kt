/*
 * Adapts a plain function into a GutterExtenderProvider: provide forwards the context and editor
 * state to that function. Equality and hashing both go through the function delegate, so two
 * providers wrapping equal functions compare equal.
 */
package fleet.diff.frontend

import androidx.compose.runtime.State
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import kotlin.jvm.internal.FunctionAdapter
import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal class DiffInterlineGutterExtenderProvider(private val function: (NoriaContext, State<EditorData>) -> GutterExtender?) : GutterExtenderProvider, FunctionAdapter {
  override fun NoriaContext.provide(editor: State<EditorData>): GutterExtender? = function(this, editor)

  override fun getFunctionDelegate(): Function<*> = function

  /**
   * Any other GutterExtenderProvider that is also a FunctionAdapter with an equal delegate counts
   * as equal, even when its class differs.
   */
  override fun equals(other: Any?): Boolean =
    other is GutterExtenderProvider && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

  override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
