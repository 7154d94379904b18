/*
 * Copies a range of one text over a range of an editor's document. apply with a ChangeScope makes
 * the edit and then runs the cleanup. apply with a PluginScope queues that same work as an
 * asynchronous change. ApplyWidget renders a button whose click does the latter with the
 * composition's plug-in scope; the apply and revert widgets differ only in their tooltip.
 */
package fleet.diff.frontend

import andel.lines.GutterWidget
import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence
import androidx.compose.runtime.Composable
import androidx.compose.ui.ClickElement
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.editDocument
import fleet.frontend.ui.editor.GutterWidgetRenderer
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.currentContext
import noria.model.ThemeKey

/** Replaces [range] of the target editor's document with the [sourceRange] of [sourceText], then runs [onCleanup]. */
class ApplyChunk(
  val sourceRange: TextRange,
  val range: TextRange,
  val sourceText: Text,
  val target: EditorEntity,
  val onCleanup: ChangeScope.() -> Unit = {},
) {
  /** Removes [range] from the target: the source side has no text there. */
  constructor(range: TextRange, target: EditorEntity, onCleanup: ChangeScope.() -> Unit) :
    this(TextRange(0, 0), range, Text.fromString(""), target, onCleanup)

  fun apply(changeScope: ChangeScope) {
    // The editor may be gone by the time the change runs; then nothing is edited and the cleanup
    // does not run either.
    if (!target.exists()) return
    val replacement = sourceText.view().charSequence().subSequence(sourceRange.start.toInt(), sourceRange.end.toInt()).toString()
    changeScope.editDocument(target.document, Operation(range.start, range.end, replacement))
    // The cleanup runs in the same change, after the edit.
    changeScope.onCleanup()
  }

  fun apply(pluginScope: PluginScope) {
    // Returns before the edit is made; the change runs later.
    pluginScope.changeAsync { apply(this) }
  }
}

/** A gutter widget that applies (or reverts) one change when clicked. */
class ApplyWidget(val chunk: ApplyChunk, val icon: ThemeKey<String>, val tooltip: String) : GutterWidget, GutterWidgetRenderer {
  override fun NoriaContext.render() = ApplyWidgetIconButton(this@ApplyWidget)
}

fun applyChunkWidget(chunk: ApplyChunk, icon: ThemeKey<String>) = ApplyWidget(chunk, icon, "Apply")

fun revertWidget(chunk: ApplyChunk, icon: ThemeKey<String>) = ApplyWidget(chunk, icon, "Revert")

@Composable
fun ApplyWidgetIconButton(widget: ApplyWidget) {
  val pluginScope = LocalPluginScope.current
  // The button's label is the icon's name in brackets, followed by the tooltip.
  currentContext.child("button", "[${widget.icon.name}] ${widget.tooltip}", Modifier.then(ClickElement { widget.chunk.apply(pluginScope) }))
}
