// Stand-in for the host's document markup: painted ranges, gutter widgets and postlines that follow edits.
package fleet.frontend.document

import andel.intervals.Intervals
import andel.lines.GutterWidget
import andel.lines.Postline
import andel.operation.Operation
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import noria.model.components.editor.TextAttributesKey

interface DocumentMarkupEntity : DocumentComponentEntity {
  val intervals: Intervals<Long, TextAttributesKey>? get() = this[intervalsAttr]
  val gutterWidgets: Intervals<Long, GutterWidget>? get() = this[gutterWidgetsAttr]
  val postlines: Intervals<Long, Postline>? get() = this[postlinesAttr]

  fun edit(changeScope: ChangeScope, operation: Operation) {
    intervals?.let { changeScope[this, intervalsAttr] = it.edit(operation) }
    gutterWidgets?.let { changeScope[this, gutterWidgetsAttr] = it.edit(operation) }
    postlines?.let { changeScope[this, postlinesAttr] = it.edit(operation) }
  }

  companion object : Mixin<DocumentMarkupEntity>(DocumentMarkupEntity::class) {
    val intervalsAttr = optionalTransient<Intervals<Long, TextAttributesKey>>("intervals")
    val gutterWidgetsAttr = optionalTransient<Intervals<Long, GutterWidget>>("gutterWidgets")
    val postlinesAttr = optionalTransient<Intervals<Long, Postline>>("postlines")
    val layerAttr = optionalTransient<Int>("layer")
    val debugNameAttr = optionalTransient<String>("debugName")
  }
}
