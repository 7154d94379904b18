/*
 * Renders a diff tab as a row of titles for the two sides above a pair of diff editors.
 * renderDiffTab gets both side editors from makeDiffEditors. That function builds each side from
 * its entity editor with its markup and an empty-state prompt, adds a diff reader over both texts,
 * and gives each side the other as its counterpart. The split ratio, scroll position and focus
 * live in durable state keyed by the tab, and the title row is sized from the same split cell the
 * diff view receives. Opening a file into a side runs a saga that sets that side's title, editor
 * and document in one change.
 */
package fleet.diff.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.api.FileAddress
import fleet.compose.foundation.contextActions
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.editor.editorWithGutterView
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.navigation.frontend.api.DiffSideLocation
import fleet.navigation.frontend.api.DiffSideLocationTitle
import fleet.util.openmap.BoundedOpenMap

import noria.NoriaContext
import noria.StateCell
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.performAction
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.editorTextSpec
import noria.ui.components.scroll
import noria.ui.components.split.SplitState
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState
import noria.ui.text.Link
import noria.ui.withModifier

@Composable
fun NoriaContext.renderDiffTab(pluginScope: PluginScope, tab: DiffTab) {
  val (leftEditor, rightEditor) = makeDiffEditors(pluginScope, tab)
  val sidePadding = 16.dp

  // Keyed by the tab and a name, so the ratio outlasts recomposition; it starts as an even split.
  // The same cell goes to diffView below, so moving the split there also resizes the titles.
  val splitState: StateCell<SplitState> = durableState(tab, "splitState") { SplitState.Ratio(0.5f) }

  Column {
    Row(modifier = Modifier.height(32.dp)
      .background(theme[ThemeKeys.IslandBackground], RoundedCornerShape(4.dp))
      .fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The cast assumes the state is always a Ratio. With a ratio of 0.3 the left title takes 30%
      // of the row's width.
      val ratio = (read(splitState) as SplitState.Ratio).ratio
      diffSideTitleView(tab.leftSideTitle, ratio, sidePadding)
      // A row child's fraction applies to the width left over, so the right title fills all of it.
      diffSideTitleView(tab.rightSideTitle, 1f, sidePadding)
    }

    // Both sides' scroll containers are given this one scroll state.
    val scrollState = durableState(tab, "scrollState") { ScrollState.empty() }
    // Null means no element of the diff view holds focus.
    val focused: StateCell<DeltasViewFocusState?> = durableState(tab, "focusedElement") { null }

    withModifier(Modifier.fillMaxHeight()) {
      diffView(leftEditor, rightEditor, focused, sidePadding, splitState) { data, model, side, gutterExtenderProvider ->
        scroll(ScrollDirection.VERTICAL, scrollState = scrollState) {
          editorWithGutterView(data, model, side = side, gutterExtenderProvider = gutterExtenderProvider)
        }
      }
    }
  }
}

@Composable
private fun RowScope.diffSideTitleView(title: DiffSideLocationTitle, widthFraction: Float, horizontalPadding: Dp) {
  // The fraction sizes the title against the width it is offered, and the padding then falls
  // inside that width.
  Row(modifier = Modifier.fillMaxWidth(widthFraction).padding(horizontal = horizontalPadding),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically) {
    // A Selection title shows its source file with the "Selection from " prefix in front of the
    // name.
    when (title) {
      is DiffSideLocationTitle.File -> fileWithIconView(title.address)
      is DiffSideLocationTitle.Text -> UiText(title.value)
      is DiffSideLocationTitle.Selection -> fileWithIconView(title.source, prefix = "Selection from ")
    }
  }
}

@Composable
private fun RowScope.fileWithIconView(address: FileAddress, prefix: String = "") {
  val textColor = theme[ThemeKeys.TextPrimary]
  val pathColor = theme[ThemeKeys.TextTertiary]

  FileWithIcon(
    address = address,
    nameColor = textColor,
    pathColor = pathColor,
    namePrefix = prefix,
  )
}

@Composable
private fun NoriaContext.makeDiffEditors(pluginScope: PluginScope, tab: DiffTab): Pair<DiffSideEditor, DiffSideEditor> {

  val leftEditor = editorForDiff(
    pluginScope = pluginScope,
    editor = tab.leftEditor,
    markup = tab.leftMarkup.markup,
  ) { location ->
    pluginScope.saga(tab) {
      // If openEditor yields null, the side stays as it was. Otherwise title, editor and document
      // are set in one change, so the side never pairs a new editor with an old document or title.
      openEditor(location)?.let { editor ->
        change {
          tab[DiffTab.leftSideTitleAttr] = location.title
          tab.leftEditor[DiffEditorEntity.editorAttr] = editor
          tab.leftEditor[DiffEditorEntity.documentAttr] = editor.document
        }
      }
    }
  }

  val rightEditor = editorForDiff(
    pluginScope = pluginScope,
    editor = tab.rightEditor,
    markup = tab.rightMarkup.markup
  ) { location ->
    pluginScope.saga(tab) {
      openEditor(location)?.let { editor ->
        change {
          tab[DiffTab.rightSideTitleAttr] = location.title
          tab.rightEditor[DiffEditorEntity.editorAttr] = editor
          tab.rightEditor[DiffEditorEntity.documentAttr] = editor.document
        }
      }
    }
  }


  // The readers take both sides' current text, so they can only be built once both editors exist.
  val (leftModel, rightModel) = tab.diff.readers(left = leftEditor.data.text, right = rightEditor.data.text)

  val leftEditorWithReader = DiffSideEditorWithReader(leftEditor, leftModel)
  val rightEditorWithReader = DiffSideEditorWithReader(rightEditor, rightModel)

  // The same two readers are passed in swapped order for the right side, so each diff editor sees
  // its own side first and the other as its counterpart.
  val leftDiffEditor = diffEditor(leftEditorWithReader, rightEditorWithReader, withCollapsed = false)
  val rightDiffEditor = diffEditor(rightEditorWithReader, leftEditorWithReader, withCollapsed = false)

  // Each element of the pair puts its own side's diff editor first.
  return Pair(
    assoc(leftDiffEditor, rightDiffEditor),
    assoc(rightDiffEditor, leftDiffEditor)
  )
}

@Composable
private fun NoriaContext.editorForDiff(pluginScope: PluginScope, editor: DiffEditorEntity, markup: DiffSideEditorMarkup, openFile: (DiffSideLocation.File) -> Unit): DiffSideEditor {
  // Shown while the side has no content: offers pasting text or opening a file into it.
  val emptyStateRenderer: NoriaContext.(BoundedOpenMap<EditorData, Any>) -> Unit = {
    Row(modifier = Modifier.contextActions(buildAction(DiffActionIds.OpenFileInEmptyDiff.id, "Open File") {
      // The "Open File" link below performs CommonTrigger.Open, and this action is bound to that
      // trigger, so the link and the shortcut both reach the callback.
      shortcut(CommonTrigger.Open)
      val windowRequirement = required(FleetDataKeys.Window)
      callback {
        val window = windowRequirement.value
        // The saga is scoped to the window and the side's editor entity.
        coroutineScope.saga(window, editor) {
          showOpenDialog(fileChooserOwner = window, chooseFolders = false) { fileAddress ->
            openFile(DiffSideLocation.File(fileAddress))
            // Returning CLOSE closes the dialog once a file has been chosen and handed to
            // openFile.
            ConfirmDialogCommand.CLOSE
          }
        }
      }
    })) {
      val textSpec = editorTextSpec()
      UiText("Paste content or ", color = theme[ThemeKeys.TextTertiary], spec = textSpec)
      Link("Open File", spec = textSpec) {
        actionContext.performAction(CommonTrigger.Open)
      }
    }
  }

  // Calls the overload that takes the theme, applies the side's markup, then copies the editor
  // data with this side's empty-state renderer in place of the default.
  return editorForDiff(pluginScope, editor, theme).applyMarkup(markup).let {
    it.copy(data = it.data.copy(emptyStateRenderer = emptyStateRenderer))
  }
}
