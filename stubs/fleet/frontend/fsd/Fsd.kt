// Stand-in for the host's file system dialogs and file icons.
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.frontend.Host
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.actions.WindowEntity
import noria.model.ThemeKey

fun fileIcon(address: FileAddress): ThemeKey<String> =
  address.path.name.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ThemeKey("file.$it") } ?: IconKeys.file

/** Asks the user for a file: the host answers with the path it was given for the next dialog, or with nothing. */
fun showOpenDialog(fileChooserOwner: WindowEntity, chooseFolders: Boolean, onChoose: (FileAddress) -> ConfirmDialogCommand) {
  val answer = Host.fileChooserAnswer ?: return
  Host.fileChooserAnswer = null
  onChoose(answer)
}
