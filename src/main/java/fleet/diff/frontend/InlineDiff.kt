/*
 * Builds an inline diff view of two documents. createInlineDiff computes the diff and stores it in
 * a DocumentDiff entity, then opens an editor on the new document with context slices and toggles
 * markup for every fragment pair. toggleDiff either deletes markup already painted over a fragment
 * or creates new markup for it: added-lines markup, or an interline showing the old text. Each
 * created entity is linked to its DocumentDiff. watchDiffModal recreates each modal whenever its
 * diff value later changes.
 */
package fleet.diff.frontend

import andel.text.line
import andel.text.textLines

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists

import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.buildDiffSlices
import fleet.diff.common.ijDiff
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.EditorModalityPlace
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.layout
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query

import kotlinx.coroutines.flow.drop

/**
 * Passed as the context argument of buildDiffSlices in createInlineDiff.
 */
private const val InlineDiffContext: Long = 1L

fun ChangeScope.diffModal(
    editor: EditorEntity,
    id: Long,
    closeable: Boolean,
    revertible: Boolean,
    cleanup: ((ChangeScope) -> Unit)? = null
) : DiffModalEntity {
    // Stores the flags and the interval id on a new modal entity; cleanup may be null.
    val diffModal = new(DiffModalEntity) {
        it[DiffModalEntity.editorAttr] = editor
        it[DiffModalEntity.closeableAttr] = closeable
        it[DiffModalEntity.revertibleAttr] = revertible
        it[DiffModalEntity.intervalIdAttr] = id
        it[DiffModalEntity.cleanupAttr] = cleanup
    }

    // Only closeable modals are registered with the editor layout as interline modals, and the
    // safe call skips registration when the editor has no layout.
    if (closeable)
        editor.layout?.registerModalEntity(
            this,
            diffModal,
            EditorModalityPlace.Interline
        )

    return diffModal
}

fun ContributionScope.watchDiffModal(pluginScope: PluginScope) {
    worker("update diff modal when diff updated") {
        // One coroutine runs per DiffModalEntity, collecting changes to the value of that modal's
        // DocumentDiff.
        each(DiffModalEntity)
            .launchOnEach { diffModal ->
                // skip the current diff, recreate the modal on each later change
                query { diffModal.diff?.diff }
                    .matchesFlow()
                    .drop(1)
                    .collectMatches {
                        change {
                            // Everything needed is read before delete, because these values come
                            // from the modal entity being deleted.
                            val offset = diffModal.offset()
                            val editor = diffModal.editor
                            val closeable = diffModal.closeable
                            val revertible = diffModal.revertible
                            val diff = diffModal.diff
                            delete(diffModal)
                            // When no offset or no DocumentDiff is available, the modal is deleted
                            // and not recreated.
                            if (offset != null && diff != null) {
                                toggleDiffAtOffset(diff, editor, offset, closeable, revertible)
                            }
                        }
                    }
            }
    }
}

fun ChangeScope.toggleDiffAtLine(
    documentDiff: DocumentDiff,
    rightEditor: EditorEntity,
    lineNumber: Int,
    closeable: Boolean,
    revertible: Boolean = true
) {
    // Nothing happens if the editor entity no longer exists.
    rightEditor.takeIfExists()?.let { rightEditor ->
        val textView = rightEditor.document.text.view()
        // A line past the end maps to the end of the text: with lineCount 10 and lineNumber 12,
        // the offset is charCount.
        val offset =
            if (lineNumber < textView.lineCount)
                textView.lineStartOffset(lineNumber.line)
            else textView.charCount
        toggleDiffAtOffset(documentDiff, rightEditor, offset, closeable, revertible)
    }
}

fun ChangeScope.toggleDiffAtOffset(
    documentDiff: DocumentDiff,
    rightEditor: EditorEntity,
    offset: Long,
    closeable: Boolean,
    revertible: Boolean = true
) {
    // When no fragment pair is found at the offset in the new text, nothing is toggled.
    documentDiff.diff
        .queryByRightOffset(
            offset,
            documentDiff.oldDocument.text,
            rightEditor.document.text
        )?.let { (leftFragment, rightFragment) ->
            toggleDiff(documentDiff, leftFragment, rightFragment, rightEditor, closeable, revertible)
        }
}

fun ChangeScope.toggleDiff(
    documentDiff: DocumentDiff,
    leftFragment: DiffFragment,
    rightFragment: DiffFragment,
    rightEditor: EditorEntity,
    closeable: Boolean,
    revertible: Boolean = true
) {
    // This works as a toggle: markup already painted over the fragment range is removed through
    // its owner, and otherwise markup is created based on the fragment type.
    when (val lineMarkup = findDiffMarkup(rightEditor, rightFragment.paintRange)) {
        null -> when (rightFragment.type) {
            DiffFragmentType.UNCHANGED -> null
            DiffFragmentType.ADDED -> createAddedLinesMarkup(
                rightFragment,
                rightEditor,
                closeable,
                revertible
            )
            else -> createDiffInterline(
                leftFragment,
                rightFragment,
                documentDiff.oldDocument,
                rightEditor,
                closeable,
                revertible
            )
        }?.let {
            // UNCHANGED yields null, so only created markup gets linked to documentDiff, which is
            // the link that watchDiffModal's query follows.
            this[it, DiffModalEntity.diffAttr] = documentDiff
        }
        else -> delete(lineMarkup.owner)
    }
}

suspend fun createInlineDiff(
    oldDocument: DocumentEntity,
    newDocument: DocumentEntity,
    closeable: Boolean,
    scrollToMainCaret: Boolean = true
): EditorEntity {
    val text = newDocument.text
    // The diff and its slices are computed before the change transaction, so the transaction only
    // writes entities.
    val diff = ijDiff(oldDocument.text, text)
    // Slices come from the right side of the diff over the new text's lines.
    val sliceAnnotation = buildDiffSlices(diff.rightSide(text), text, text.view().textLines(), InlineDiffContext)
    return change {
        val documentDiff = new(DocumentDiff) {
            it[DocumentDiff.documentAttr] = newDocument
            it[DocumentDiff.oldDocumentAttr] = oldDocument
            it[DocumentDiff.diffAttr] = diff
        }
        createEditor(
            newDocument,
            emptyList()
        ).also { editor ->
            editor.layout!!.setSlices(this, sliceAnnotation)
            if (!scrollToMainCaret) {
                this[editor.layout!!, EditorLayoutEntity.scrollCommandAttr] = null
            }
            // Each fragment pair is toggled with revertible left at its default of true.
            for ((leftFragment, rightFragment) in diff.fragments(oldDocument.text, newDocument.text)) {
                toggleDiff(
                    documentDiff,
                    leftFragment,
                    rightFragment,
                    editor,
                    closeable
                )
            }
        }
    }
}
