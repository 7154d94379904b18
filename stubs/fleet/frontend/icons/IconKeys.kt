// Stand-in for the host's icon keys: each icon is known by its name.
package fleet.frontend.icons

import noria.model.ThemeKey

object IconKeys {
  object Vcs {
    val applyLeft = ThemeKey<String>("applyLeft")
    val applyRight = ThemeKey<String>("applyRight")
    val diff = ThemeKey<String>("diff")
  }
  val arrowDown = ThemeKey<String>("arrowDown")
  val arrowUp = ThemeKey<String>("arrowUp")
  val close = ThemeKey<String>("close")
  val undo = ThemeKey<String>("undo")
  val file = ThemeKey<String>("file")
}
