// Stand-in for the host toolkit's tooltip modifier: it records its text.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.record
import noria.model.ActionId

fun Modifier.tooltip(text: String, chord: ActionId? = null): Modifier = record("tooltip", text)
