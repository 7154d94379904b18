// Stand-in for the host toolkit's theme keys: every key is its own name.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.Theme
import noria.model.ThemeKey
import noria.model.components.editor.TextAttributesKey
import noria.model.editorScheme

object ThemeKeys {
  @JvmField val IslandBackground = ThemeKey<Color>("IslandBackground")
  val islandBackground = ThemeKey<Color>("islandBackground")
  val surfaceBackground = ThemeKey<Color>("surfaceBackground")
  @JvmField val PopupBackground = ThemeKey<Color>("PopupBackground")
  val popupBackground = ThemeKey<Color>("popupBackground")
  val ListItemBackgroundFocused = ThemeKey<Color>("ListItemBackgroundFocused")
  val ListItemBackgroundSelected = ThemeKey<Color>("ListItemBackgroundSelected")
  val ListItemBackgroundHovered = ThemeKey<Color>("ListItemBackgroundHovered")
  val ListItemTextFocused = ThemeKey<Color>("ListItemTextFocused")
  val ListItemTextSelected = ThemeKey<Color>("ListItemTextSelected")
  val ListItemTextHovered = ThemeKey<Color>("ListItemTextHovered")
  val ListItemTextSecondary = ThemeKey<Color>("ListItemTextSecondary")
  val TextPrimary = ThemeKey<Color>("TextPrimary")
  val TextTertiary = ThemeKey<Color>("TextTertiary")
  val gitDiffBackgroundModified = ThemeKey<Color>("gitDiffBackgroundModified")
  val gitDiffBackgroundModifiedInactive = ThemeKey<Color>("gitDiffBackgroundModifiedInactive")
  val gitDiffBackgroundDeleted = ThemeKey<Color>("gitDiffBackgroundDeleted")
  val gitDiffBackgroundDeletedInactive = ThemeKey<Color>("gitDiffBackgroundDeletedInactive")
}

data class TextStyleKey(val name: String)

object TextStyleKeys {
  @JvmField val Default = TextStyleKey("Default")
  val default = TextStyleKey("default")
  val code = TextStyleKey("code")
}

data class TextAttributes(val backgroundColor: Color?)

/** The attributes of [key]: a background named after it, none for the transparent key. */
fun Theme.textAttrs(key: TextAttributesKey): TextAttributes =
  TextAttributes(if (key == editorScheme.transparent) null else Color(key.name))
