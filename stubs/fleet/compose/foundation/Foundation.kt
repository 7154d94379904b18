// Stand-in for the host toolkit's action and focus-data modifiers: they keep what the host reads off the node.
package fleet.compose.foundation

import androidx.compose.ui.ActionsElement
import androidx.compose.ui.FocusDataElement
import androidx.compose.ui.Modifier
import noria.model.Action
import noria.model.DataKey

fun Modifier.contextActions(action: Action): Modifier = contextActions(listOf(action))

fun Modifier.contextActions(actions: List<Action>): Modifier = if (actions.isEmpty()) this else then(ActionsElement(actions))

/** Data that the focused node and its descendants offer to actions; keys that are not data keys are not read. */
@Suppress("UNCHECKED_CAST")
fun Modifier.focusData(data: () -> Map<*, Any?>): Modifier =
  then(FocusDataElement { data().filterKeys { it is DataKey<*> } as Map<DataKey<*>, Any?> })

/** The nearest focus data wins, so data given here replaces what the ancestors give under the same keys. */
fun Modifier.overrideFocusData(data: () -> Map<*, Any?>): Modifier = focusData(data)
