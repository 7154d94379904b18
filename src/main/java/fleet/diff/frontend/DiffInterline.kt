/*
 * Builds the inline diff shown inside an editor. createDiffInterline opens a second editor on the
 * old document, colors changes on both sides, and gives ownership of both markups to a
 * DiffModalEntity. It then inserts a DiffInterline into the right editor's layout, sized to the
 * old lines it shows. The modal's cleanup deletes the left editor and removes that interline. An
 * optional revert chunk feeds either a gutter widget or an InlineDiffToolbar, which
 * DiffToolbarPopup renders as a row of action buttons.
 */
package fleet.diff.frontend

import andel.editor.CaretPosition
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.text.TextRange
import andel.text.textLines

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createAnchor
import fleet.common.document.maybeShared
import fleet.compose.foundation.contextActions
import fleet.compose.theme.popupModifier
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.VerticalSeparator
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.ui.ShadowSize
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.DiffType
import fleet.diff.common.getChanges
import fleet.frontend.IslandsLayoutKey
import fleet.frontend.localPluginScope
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.layout
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.ActionGhostButton
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import fleet.util.incrementAndGet

import noria.ClosureContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.editorScheme
import noria.model.ThemeKey
import noria.model.components.editor.TextAttributesKey
import noria.ui.core.boundary

/**
 * Interline placed in the right editor to show the left editor's old text. The two paint ranges
 * record what each side covers, and id is the key used both to add it to the right layout and to
 * remove it later.
 */
data class DiffInterline(
  override val binding: Interline.Binding,
  override val height: LineBasedHeight,
  val id: Long,
  val diffModal: DiffModalEntity,
  val leftEditor: EditorEntity,
  val rightEditor: EditorEntity,
  val leftEditorPaintRange: TextRange,
  val closeable: Boolean,
  val isDeletion: Boolean,
  val rightEditorPaintRange: TextRange,
) : Interline {
  /**
   * Always focusable and always passes events on, unlike DiffFragmentInterline.
   */
  override val focusable: Boolean
    get() = true
  override val propagateEvents: Boolean
    get() = true
}

/**
 * Both editor layouts are read with !!, so a missing layout throws. The returned modal owns both
 * markups and, when present, the toolbar.
 */
fun ChangeScope.createDiffInterline(
  leftFragment: DiffFragment,
  rightFragment: DiffFragment,
  leftDocument: DocumentEntity,
  rightEditor: EditorEntity,
  closeable: Boolean,
  revertible: Boolean,
): DiffModalEntity {
  // Each change carries a range on each side and a type, and is colored on both sides below.
  val diffChanges = leftFragment.getChanges(rightFragment)

  // Drop the trailing line break from the painted range unless it ends on the last line
  val leftRange = if (!leftDocument.text.view().textLines().atCharOffset(leftFragment.paintRange.end).isLastLine) {
    // E.g. a paint range 10..20 ending on a non-last line becomes 10..19; coerceAtLeast keeps an
    // empty 10..10 from turning into 10..9.
    leftFragment.paintRange.copy(end = (leftFragment.paintRange.end - 1L).coerceAtLeast(leftFragment.paintRange.start))
  }
  else {
    leftFragment.paintRange
  }

  // Ids come from the shared counter, so interval keys stay unique across layouts; leftLayoutId
  // also keys the gutter widget on whichever side gets it.
  val leftLayoutId = EditorLayoutEntity.nextId.incrementAndGet()
  val isDeleted = leftFragment.type == DiffFragmentType.DELETED
  // Deleted fragments get the deleted background, and every other type gets the original-side
  // modified background.
  val leftEditorBackgroundStyle = if (isDeleted) editorScheme.diffDeleted else editorScheme.diffModifiedOriginal
  // Three layers on the old text: per-change colors, a transparent interval over the edit range
  // that leans on neither side, and a background keyed 0 over the whole paint range that leans on
  // both sides.
  val leftIntervals = Intervals.keepingCollapsed().fromIntervals(diffChanges.map { toInterval(it.leftRange, it.type) })
    .addIntervals(listOf(Interval<Long, TextAttributesKey>(leftLayoutId, leftFragment.editRange, leaningLeft = false, leaningRight = false, editorScheme.transparent)))
    .addIntervals(
      Intervals.fromSingle(0L,
                           leftFragment.paintRange,
                           leaningLeft = true,
                           leaningRight = true,
                           attributes = leftEditorBackgroundStyle).asIterable())

  val rightRange = rightFragment.paintRange
  val rightLayoutId = EditorLayoutEntity.nextId.incrementAndGet()
  // For a deletion the right side gets no per-change colors, only plain text styling over its
  // paint range.
  val rightEditorBackgroundStyle = if (isDeleted) editorScheme.text else editorScheme.diffModified
  val rightIntervals = if (!isDeleted) {
    Intervals.keepingCollapsed().fromIntervals(diffChanges.map { toInterval(it.rightRange, it.type) })
  }
  else {
    Intervals.keepingCollapsed().empty<Long, TextAttributesKey>()
  }.addIntervals(listOf(Interval<Long, TextAttributesKey>(rightLayoutId, rightFragment.editRange, leaningLeft = false, leaningRight = false,
                                                          editorScheme.transparent),
                        Interval(EditorLayoutEntity.nextId.incrementAndGet(), rightRange, leaningLeft = false, leaningRight = false, rightEditorBackgroundStyle)))

  // Key of the interline in the right layout; the modal cleanup removes the interline by this same
  // id.
  val interlineLayoutId = EditorLayoutEntity.nextId.incrementAndGet()

  // The left editor shows the old document with its caret at the fragment start and no extra
  // intervals.
  val leftEditor = createEditor(leftDocument, listOf(CaretPosition(leftFragment.startOffset)), Intervals.empty())

  // The modal is keyed by rightLayoutId. Its cleanup checks that each entity still exists first,
  // so editors that are already gone are skipped.
  val diffModal = diffModal(editor = rightEditor, id = rightLayoutId, closeable = closeable, revertible = revertible) {
    if (leftEditor.exists()) {
      maybeShared(leftEditor.document) {
        delete(leftEditor)
      }
    }

    if (rightEditor.exists()) {
      rightEditor.layout?.takeIfExists()?.removeInterline(this, interlineLayoutId)
    }
  }

  // A chunk is made only when revertible; it holds both edit ranges, the old text and the right
  // editor, and its cleanup deletes the modal.
  val revertChunk = if (revertible) ApplyChunk(leftFragment.editRange, rightFragment.editRange, leftEditor.document.text, rightEditor, onCleanup = {
    delete(diffModal)
  })
  else null

  // Without the islands layout, revert is offered as a gutter widget; with islands it appears only
  // in the toolbar.
  val applyWidget = if (IslandsLayoutKey.islandsEnabled.not()) revertChunk?.let { revertWidget(it, IconKeys.undo) } else null

  // Left-side markup, owned by the modal; both markups use layer 300.
  new(DiffMarkup) {
    it[EditorComponentEntity.editorAttr] = leftEditor
    it[DiffMarkup.ownerAttr] = diffModal
    it[DocumentComponentEntity.documentAttr] = leftEditor.document
    it[DocumentMarkupEntity.intervalsAttr] = leftIntervals
    // Only a closeable deletion puts the revert widget in the left gutter, over the trimmed
    // leftRange; otherwise that gutter stays empty.
    it[DocumentMarkupEntity.gutterWidgetsAttr] = if (closeable && isDeleted && applyWidget != null) Intervals.fromSingle(key = leftLayoutId,
                                                                                                                         range = leftRange,
                                                                                                                         leaningLeft = true,
                                                                                                                         leaningRight = true,
                                                                                                                         attributes = applyWidget) else Intervals.empty()
    it[DocumentMarkupEntity.layerAttr] = 300
    it[DocumentMarkupEntity.debugNameAttr] = "Diff line status"
  }

  // With islands, the toolbar is anchored in the right editor. E.g. rightRange 40..52 gives 52..53
  // for a deletion and 40..53 otherwise.
  diffModal[DiffModalEntity.toolbarAttr] = if (IslandsLayoutKey.islandsEnabled) {
    val anchor = if (isDeleted) TextRange(rightRange.end, rightRange.end + 1) else TextRange(rightRange.start, rightRange.end + 1)
    createDiffInterlineToolbar(rightEditor, anchor, revertChunk, leftFragment.type)
  }
  else {
    null
  }

  new(DiffMarkup) {
    it[EditorComponentEntity.editorAttr] = rightEditor
    it[DiffMarkup.ownerAttr] = diffModal
    it[DocumentComponentEntity.documentAttr] = rightEditor.document
    it[DocumentMarkupEntity.intervalsAttr] = rightIntervals
    // Only a closeable non-deletion puts the widget in the right gutter, so at most one side ever
    // shows it.
    it[DocumentMarkupEntity.gutterWidgetsAttr] = if (closeable && isDeleted.not() && applyWidget != null) Intervals.fromSingle(key = leftLayoutId,
                                                                                                                               range = rightRange,
                                                                                                                               leaningLeft = true,
                                                                                                                               leaningRight = true,
                                                                                                                               attributes = applyWidget) else Intervals.empty()
    it[DocumentMarkupEntity.layerAttr] = 300
    it[DocumentMarkupEntity.debugNameAttr] = "Diff line status"
  }.let { diffModal[DiffModalEntity.markupAttr] = it }

  val leftLayout = leftEditor.layout!!
  val lines = leftLayout.linesLayout
  val line = lines.line(leftRange.end)

  val offset = rightFragment.endOffsetExcluding
  // When the right fragment ends at the document length there is no line after it to sit above, so
  // the interline binds below the last line instead.
  val binding = if (offset.toInt() == rightEditor.document.text.charCount) Interline.Binding.BelowLine else Interline.Binding.AboveLine

  val interline = DiffInterline(binding = binding,
                                height = line.lineTop + line.totalHeight - lines.line(leftRange.start).lineTop + DiffInterlineTopPadding,
                                id = interlineLayoutId,
                                diffModal = diffModal,
                                leftEditor = leftEditor,
                                rightEditor = rightEditor,
                                leftEditorPaintRange = leftRange,
                                closeable = closeable,
                                isDeletion = isDeleted,
                                rightEditorPaintRange = rightRange)


  val rightLayout = rightEditor.layout!!

  // An empty range with neither leaning pins the interline at offset; its key is
  // interlineLayoutId, which the cleanup removes.
  rightLayout.addInterlines(this, listOf(Interval<Long, DiffInterline>(interline.id, TextRange(offset, offset), leaningLeft = false, leaningRight = false, interline)))

  return diffModal
}

/**
 * Anchors a toolbar entity at a document anchor created at the range start. It stores the fragment
 * type, the range and the optional revert chunk that DiffToolbarPopup reads.
 */
fun ChangeScope.createDiffInterlineToolbar(
  editor: EditorEntity,
  textRange: TextRange,
  revertChunk: ApplyChunk?,
  fragmentType: DiffFragmentType,
): InlineDiffToolbar {
  val document = editor.document
  val anchor = createAnchor(document, textRange.start)

  return new(InlineDiffToolbar) { entity ->
    entity[InlineDiffToolbar.fragmentTypeAttr] = fragmentType
    entity[InlineDiffToolbar.revertChunkAttr] = revertChunk
    entity[InlineDiffToolbar.textRangeAttr] = textRange

    entity[EditorComponentEntity.editorAttr] = editor
    entity[DocumentComponentEntity.documentAttr] = document
    entity[EditorPopupEntity.anchorAttr] = anchor
  }
}

/**
 * Empty ranges get their own attributes, and an empty modified range is transparent; any other
 * DiffType throws.
 */
fun DiffType.toTextAttributeKey(range: TextRange): TextAttributesKey =
  when (this) {
    DiffType.ADDED -> if (range.isEmpty()) editorScheme.diffAddedEmpty else editorScheme.diffAddedWord
    DiffType.DELETED -> if (range.isEmpty()) editorScheme.diffDeletedEmpty else editorScheme.diffDeletedWord
    DiffType.MODIFIED -> if (range.isEmpty()) editorScheme.transparent else editorScheme.diffModifiedWord
    else -> error("Unreachable")
  }

/**
 * Each change interval gets a fresh key from the shared counter and leans on both sides.
 */
private fun toInterval(range: TextRange, type: DiffType): Interval<Long, TextAttributesKey> = Interval(EditorLayoutEntity.nextId.incrementAndGet(),
                                                                                                      range.start,
                                                                                                      range.end,
                                                                                                      leaningLeft = true,
                                                                                                      leaningRight = true,
                                                                                                      attributes = type.toTextAttributeKey(range))

/**
 * Renders next and previous change, an optional Revert, Diff and Close buttons, separated by thin
 * separators. Close and revert are also attached as context actions on the row. When the toolbar
 * has no chunk, listOfNotNull drops the revert action, in step with the missing Revert button.
 */
@Composable
fun DiffToolbarPopup(
  toolbar: InlineDiffToolbar,
  modifier: Modifier = Modifier,
) {
  val pluginScope = localPluginScope.current
  val revertChunk = toolbar.revertChunk

  Row(
    modifier = modifier.then(popupModifier(ThemeKeys.popupBackground, shadow = with(ShadowSize) { small })).padding(2.dp).height(IntrinsicSize.Max).contextActions(
      listOfNotNull(closeInterlineAction(pluginScope = pluginScope, toolbar = toolbar),
                    revertChunkAction(revertChunk = revertChunk, pluginScope = pluginScope))
    ),
    verticalAlignment = Alignment.CenterVertically
  ) {
    ToolbarButton(action = GitActionId.GitGotoNextChangeInFile.id,
                  icon = IconKeys.arrowDown,
                  modifier = Modifier.tooltip(text = "Next Change", chord = GitActionId.GitGotoNextChangeInFile.id))
    ToolbarButton(action = GitActionId.GitGotoPreviousChangeInFile.id,
                  icon = IconKeys.arrowUp,
                  modifier = Modifier.tooltip(text = "Previous Change", chord = GitActionId.GitGotoPreviousChangeInFile.id))
    if (revertChunk != null) {
      ToolbarSeparator()
      ToolbarButton(action = GitActionId.GitInterlineToolbarRevert.id,
                    text = "Revert",
                    modifier = Modifier.tooltip(text = "Revert Change", chord = GitActionId.GitInterlineToolbarRevert.id))
    }
    ToolbarSeparator()
    ToolbarButton(action = GitActionId.GitInterlineToolbarShowDiff.id,
                  text = "Diff",
                  modifier = Modifier.tooltip(text = "Show Diff", chord = GitActionId.GitInterlineToolbarShowDiff.id))
    ToolbarSeparator()
    ToolbarButton(action = GitActionId.GitInterlineToolbarClose.id,
                  icon = IconKeys.close,
                  modifier = Modifier.tooltip(text = "Close", chord = GitActionId.GitInterlineToolbarClose.id))
  }
}

/**
 * Returns null when there is no chunk; otherwise the callback applies the chunk in the plugin
 * scope.
 */
private fun revertChunkAction(revertChunk: ApplyChunk?, pluginScope: PluginScope): Action? =
  revertChunk?.let {
    buildAction(GitActionId.GitInterlineToolbarRevert.id, title = "Revert") {
      callback {
        it.apply(pluginScope = pluginScope)
      }
    }
  }

/**
 * Closes the toolbar inside an async change; it is bound to both the close-popup and cancel
 * triggers.
 */
private fun closeInterlineAction(pluginScope: PluginScope, toolbar: InlineDiffToolbar): Action =
  buildAction(GitActionId.GitInterlineToolbarClose.id, title = "Close Toolbar") {
    shortcut(CommonTrigger.ClosePopup)
    shortcut(CommonTrigger.Cancel)

    callback {
      pluginScope.changeAsync {
        toolbar.close(this)
      }
    }
  }

@Composable
private fun ToolbarSeparator(modifier: Modifier = Modifier) {
  VerticalSeparator(modifier = modifier.fillMaxHeight().padding(horizontal = 1.dp, vertical = 4.dp))
}

@Composable
private fun actionLabelButtonStyle(): ButtonStyle = ghostButtonStyle().let {
  it.copy(decorations = it.decorations.copy(paddingStart = 28.dp, paddingEnd = 28.dp, paddingTop = 6.dp, paddingBottom = 6.dp))
}

@Composable
private fun ToolbarButton(
  action: ActionId,
  modifier: Modifier = Modifier,
  text: String? = null,
  icon: ThemeKey<String>? = null,
  transform: ClosureContext.(ActionContext) -> ActionContext = { it },
) {
  // Each button is wrapped in its own boundary; by default transform passes the action context
  // through unchanged.
  boundary {
    val style = actionLabelButtonStyle()
    ActionGhostButton(action = action, style = style, icon = icon, text = text, modifier = modifier, transform = transform)
  }
}
