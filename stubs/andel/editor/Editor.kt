// Stand-in for the host's editor model types: a caret position and a component told of document edits.
package andel.editor

import andel.operation.Operation
import andel.text.Text

data class CaretPosition(val offset: Long)

interface DocumentComponent {
  fun edit(before: Text, after: Text, edit: Operation)
}
