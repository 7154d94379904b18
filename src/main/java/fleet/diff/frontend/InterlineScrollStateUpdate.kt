/*
 * Wraps a scroll update and drops its result, keeping the current state, whenever the update would
 * change contentSize.
 */
package fleet.diff.frontend

import noria.ui.core.ScrollState

internal class InterlineScrollStateUpdate(private val f: (ScrollState) -> ScrollState) : (ScrollState) -> ScrollState {
  override fun invoke(cur: ScrollState): ScrollState = f(cur).let { updated ->
    if (cur.contentSize != updated.contentSize) cur
    else updated
  }
}
