// Stand-in for the UI toolkit's drawing modifiers: they only record themselves.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.record

fun Modifier.clipToBounds(): Modifier = record("clipToBounds")

fun Modifier.drawBehind(onDraw: DrawScope.() -> Unit): Modifier = record("drawBehind")
