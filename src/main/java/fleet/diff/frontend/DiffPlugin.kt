/*
 * Registers the diff feature with the host when the plug-in starts: entity types for markup,
 * interlines and the diff entities, the Diff and cross-file change tab view types, a watcher on
 * diff modals, editor extensions, an inline toolbar popup, a file-tree menu item and the "Diff Two
 * Files" action. The action reads the file-tree selection and opens a Diff tab only when exactly
 * two files are selected, with the first selected file on the left and the second on the right.
 */
package fleet.diff.frontend

import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.components.editorPopupRenderer
import fleet.frontend.filetree.extension.internal.filesTreeMenuExtender
import fleet.frontend.navigation.navigate
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.action
import fleet.kernel.plugins.entityTypes
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.DiffLocation
import fleet.navigation.frontend.api.DiffSideLocation
import fleet.navigation.frontend.api.DiffTabTypeId
import noria.model.buildAction

/** The plug-in's start: the host calls it once when it loads the plug-in, and it registers everything the plug-in contributes. */
class DiffPlugin : Plugin {
  override fun ContributionScope.start() {
    entityTypes(AddedLinesMarkupEntityTypeProvider)
    entityTypes(DiffInterlineEntityTypeProvider)
    entityTypes(DiffEditorMarkupEntityEntityTypeProvider)
    // The remaining entity types are registered together through one anonymous provider.
    entityTypes(object : EntityTypeProvider {
      override val entityTypes = listOf(DiffModalEntity, DocumentDiff, DiffTab, EditorsOwner, DiffEditorEntity, CrossFileChangeTabEntity)
    })
    registerDiffTabViewType(pluginScope)
    registerCrossTabChangeTabViewType(pluginScope)
    updateTabDiff()
    watchDiffModal(pluginScope)
    registerDiffExtensionsForEditor()
    editorPopupRenderer<InlineDiffToolbar> { DiffToolbarPopup(it) }
    filesTreeMenuExtender(DiffFileContextMenuItemExtender())
    action(diffTwoFilesAction())
  }
}

/** Opens the Diff tab on the two files selected in the file tree. */
internal fun diffTwoFilesAction() = buildAction(DiffActionIds.DiffTwoFiles.id, "Diff Two Files") {
  val files = required(FleetDataKeys.SelectedFiles)
  dynamic {
    val selected = files.value
    // With any other number of selected files no callback is built, so the action has nothing to
    // run.
    if (selected.size == 2) callback {
      val (left, right) = selected
      // The tab title joins both file names; for example, a.txt and b.txt give "a.txt - b.txt".
      navigate(ViewLocation(DiffTabTypeId, DiffLocation("${left.path.name} - ${right.path.name}", DiffSideLocation.File(left), DiffSideLocation.File(right))))
    }
  }
}
