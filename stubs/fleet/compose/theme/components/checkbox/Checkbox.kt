// Stand-in for the host toolkit's checkbox metrics.
package fleet.compose.theme.components.checkbox

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

object CheckboxDefaults {
  val size = DpSize(16.dp, 16.dp)
}
