// Stand-in for the host toolkit's components: text, icons, separators and styles; each adds one node or only computes.
package fleet.compose.theme.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.text.TextMatching
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.impl.currentContext
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.editor.TextSpec

enum class Trim { Middle }

/** A `text` node; struck-through text prints as `~~text~~`. */
fun UiText(
  text: String,
  color: Color? = null,
  style: TextStyleKey = TextStyleKeys.Default,
  paragraphStyle: NoriaParagraphStyle? = null,
  decoration: NoriaTextDecoration? = null,
  trim: Trim? = null,
  modifier: Modifier = Modifier,
  spec: TextSpec? = null,
) {
  val shown = if (decoration?.position == NoriaTextDecoration.Position.THROUGH) "~~$text~~" else text
  currentContext.child("text", shown, modifier)
}

/** The text with each fragment that [matcher] finds in brackets. */
fun buildStringWithMatcher(text: String, matcher: TextMatching.Matcher?, color: Color): String {
  var at = 0
  return buildString {
    matcher?.match(text).orEmpty().sortedBy { it.first }.forEach {
      append(text, at, it.first).append('[').append(text, it.first, it.last + 1).append(']')
      at = it.last + 1
    }
    append(text, at, text.length)
  }
}

/** An `icon` node whose text is the icon's name. */
fun Icon(key: ThemeKey<String>, modifier: Modifier = Modifier) {
  currentContext.child("icon", theme[key], modifier)
}

fun VerticalSeparator(modifier: Modifier = Modifier) {
  currentContext.child("separator", "", modifier)
}

/** Renders its content at once. */
fun Delayed(content: NoriaContext.() -> Unit) = currentContext.content()

class MenuItem(val name: String, val perform: () -> Unit)

data class ButtonDecorations(val paddingStart: Dp, val paddingEnd: Dp, val paddingTop: Dp, val paddingBottom: Dp)

data class ButtonStyle(val name: String, val decorations: ButtonDecorations)

fun ghostButtonStyle() = ButtonStyle("ghost", ButtonDecorations(8.dp, 8.dp, 4.dp, 4.dp))

data class ItemCellColors(val background: Color, val text: Color, val secondaryText: Color)

fun itemCellColors(treeOpts: TreeItemOpts): ItemCellColors = when {
  treeOpts.isCursor && treeOpts.isFocused -> ItemCellColors(theme[ThemeKeys.ListItemBackgroundFocused], theme[ThemeKeys.ListItemTextFocused], theme[ThemeKeys.ListItemTextSecondary])
  treeOpts.isCursor -> ItemCellColors(theme[ThemeKeys.ListItemBackgroundSelected], theme[ThemeKeys.ListItemTextSelected], theme[ThemeKeys.ListItemTextSecondary])
  else -> ItemCellColors(theme[ThemeKeys.islandBackground], theme[ThemeKeys.TextPrimary], theme[ThemeKeys.ListItemTextSecondary])
}
