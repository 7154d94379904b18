// Stand-in for the UI toolkit's animations: an animated value is its target at once.
package androidx.compose.animation.core

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

class AnimationSpec<T>(val durationMillis: Int)

fun <T> tween(durationMillis: Int = 300) = AnimationSpec<T>(durationMillis)

fun animateDpAsState(targetValue: Dp, animationSpec: AnimationSpec<Dp> = tween()): State<Dp> = object : State<Dp> {
  override val value = targetValue
}
