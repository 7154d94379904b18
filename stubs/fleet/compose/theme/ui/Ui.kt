// Stand-in for the host toolkit's shadow sizes.
package fleet.compose.theme.ui

import androidx.compose.ui.unit.dp

object ShadowSize {
  val small = 4.dp
}
