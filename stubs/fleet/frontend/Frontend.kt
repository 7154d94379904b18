// Stand-in for the host IDE's front end: settings, VCS statuses, and the renderers a plug-in registers.
package fleet.frontend

import andel.lines.Interline
import andel.lines.Postline
import androidx.compose.ui.graphics.Color
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.model.ThemeKey
import noria.ui.components.editor.EditorData
import kotlin.reflect.KClass

object IslandsLayoutKey {
  var islandsEnabled: Boolean = false
}

object FeatureFlags {
  var expandGitDiffByDefault: Boolean = false
}

object LocalPluginScope {
  val current: PluginScope get() = Host.pluginScope
}

val localPluginScope = LocalPluginScope

enum class VcsStatus { Added, Modified, Removed, Moved }

@JvmName("statusIconOf")
fun statusIcon(status: VcsStatus): ThemeKey<String>? = status.statusIcon()

fun VcsStatus.statusIcon(): ThemeKey<String>? = ThemeKey("status${name}")

fun VcsStatus.maybeStatusColor(): ThemeKey<Color>? = if (this == VcsStatus.Modified) null else ThemeKey("vcs${name}Color")

typealias LineExtensionRenderer<T> = NoriaContext.(T, BoundedOpenMap<EditorData, Any?>) -> Unit

class InterlineRenderer<T : Interline>(val type: KClass<T>, val render: LineExtensionRenderer<T>)
class PostlineRenderer<T : Postline>(val type: KClass<T>, val render: LineExtensionRenderer<T>)

inline fun <reified T : Interline> ContributionScope.interlineRenderer(noinline render: LineExtensionRenderer<T>) {
  contributions += InterlineRenderer(T::class, render)
}

inline fun <reified T : Postline> ContributionScope.postlineRenderer(noinline render: LineExtensionRenderer<T>) {
  contributions += PostlineRenderer(T::class, render)
}
