/*
 * Binds a delta to a patch entry builder and defers the build, which may yield null, until a
 * context is supplied.
 */
package fleet.diff.frontend

import noria.NoriaContext

internal class PatchEntryMemoLambda(
  private val patchEntryBuilder: NoriaContext.(Delta) -> PatchEntry?,
  private val delta: Delta,
) : (NoriaContext) -> PatchEntry? {
  override fun invoke(context: NoriaContext): PatchEntry? =
    patchEntryBuilder(context, delta)
}
