// Stand-in for the UI toolkit's platform locals: a fixed density of one pixel per Dp.
package androidx.compose.ui.platform

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Density

val LocalDensity = compositionLocalOf { Density(1f) }
