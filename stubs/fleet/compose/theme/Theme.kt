// Stand-in for the host toolkit's theme and effects: a theme value is named after its key; effects run on the loop.
package fleet.compose.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.record
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import noria.ReadScope
import noria.impl.currentContext
import noria.model.ThemeKey
import noria.stateAt

class Theme {
  @JvmName("color")
  operator fun get(key: ThemeKey<Color>): Color = Color(key.name)

  /** An icon key gives the icon's name. */
  @JvmName("string")
  operator fun get(key: ThemeKey<String>): String = key.name
}

private val defaultTheme = Theme()

@get:JvmName("currentTheme")
val theme: Theme get() = defaultTheme

val ReadScope.theme: Theme get() = defaultTheme

fun getTheme(): Theme = defaultTheme

fun popupModifier(background: ThemeKey<Color>, shadow: Dp): Modifier = Modifier.record("popup", background, shadow)

private object NoKey

/** Launches [block] on the loop when [key] differs from the one this place saw last. */
fun LaunchedBackgroundEffect(key: Any?, block: suspend CoroutineScope.() -> Unit) {
  val context = currentContext
  val seen = context.stateAt<Any?>(block) { NoKey }
  if (seen.value != key) {
    seen.value = key
    context.launchWork(block)
  }
}

/** Launches [block] on the loop the first time this place renders. */
fun launchOnce(block: suspend CoroutineScope.() -> Unit) {
  val context = currentContext
  val launched = context.stateAt(block) { false }
  if (!launched.value) {
    launched.value = true
    context.launchWork(block)
  }
}
