// Stand-in for the host's dialog commands.
package fleet.frontend.layout

enum class ConfirmDialogCommand { CLOSE }
