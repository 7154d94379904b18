/*
 * Defines the Diff view type, which turns a DiffLocation into a tab by opening an editor for each
 * side, storing both in a new DiffTab entity and rendering it. createDiffTab commits the entity
 * only when both sides open, and otherwise deletes whichever editor was created. The tab starts
 * with an empty diff and empty markup. The worker in updateTabDiff then recomputes the diff and
 * both sides' markup for each tab and each pair of texts, writing them back together. The tab's
 * current location is rebuilt from its editors' documents, so the tab can be described again after
 * edits.
 */
package fleet.diff.frontend

import andel.text.charSequence
import fleet.api.name
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createScratch
import fleet.common.document.documentFileEntity
import fleet.common.document.isScratch
import fleet.common.document.languageId
import fleet.common.document.maybeShared
import fleet.common.document.mediaType
import fleet.common.document.scratch
import fleet.diff.common.SideBySideDiff
import fleet.diff.common.ijDiff
import fleet.frontend.editor.EditorTabRelationEntity
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.getLayout
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.viewType
import fleet.kernel.byUidOrNull
import fleet.kernel.cascadeDelete
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.navigation.frontend.api.DiffLocation
import fleet.navigation.frontend.api.DiffSideLocation
import fleet.navigation.frontend.api.DiffSideLocationTitle
import fleet.navigation.frontend.api.DiffTabTypeId
import fleet.util.UID

/**
 * Chooses how one side is described. A document with a file entity becomes its file address, and
 * this case wins over the scratch check. A scratch document is referenced by its uid. Any other
 * document is copied out as its full text with its language and media type.
 */
private fun documentLocation(title: DiffSideLocationTitle, document: DocumentEntity): DiffSideLocation {
    val documentFileEntity = document.documentFileEntity
    return if (documentFileEntity != null) {
        DiffSideLocation.File(title, documentFileEntity.fileAddress)
    } else if (document.isScratch) {
        DiffSideLocation.Editor(title, document.uid)
    } else {
        DiffSideLocation.Text(title, document.text.view().charSequence().toString(), language = document.languageId, mediaType = document.mediaType)
    }
}

/**
 * Registers the view type with its name and icon, the blank-diff action with its aliases, and the
 * handler that opens a DiffLocation.
 */
internal fun ContributionScope.registerDiffTabViewType(pluginScope: PluginScope) {
    viewType(DiffTabTypeId, DiffLocation.serializer()) {
        displayName = "Diff"
        icon = IconKeys.Vcs.diff

        defaultLocation {
            defineNewAction {
                name = "New Empty Diff"
                tag(DIFF_ACTION_TAG)
                alias("New Blank Diff")
                alias("Open Blank Diff Window")
            }
            // The default is two empty text sides titled Left and Right, so the new action opens a
            // blank diff.
            DefaultLocation {
                DiffLocation(
                    name = "Diff",
                    left = DiffSideLocation.Text(DiffSideLocationTitle.Text("Left"), ""),
                    right = DiffSideLocation.Text(DiffSideLocationTitle.Text("Right"), "")
                )
            }
        }

        Open {
            val tab = createDiffTab(it.name, it.left, it.right)
            if (tab != null) {
                View(tab) {
                    header {
                        displayName = tab.name
                        // Joins both side titles with " - ". For example, a file side and a text
                        // side titled Right give the file's name followed by " - Right".
                        tooltipText = tab.leftSideTitle.toTooltip() + " - " + tab.rightSideTitle.toTooltip()
                        icon = IconKeys.Vcs.diff
                    }
                    // Built from the editors' documents rather than from the location that opened
                    // the tab, so text edited in a Text side is carried into the new location.
                    currentLocation {
                        DiffLocation(
                            tab.name,
                            documentLocation(tab.leftSideTitle, tab.leftEditor.document),
                            documentLocation(tab.rightSideTitle, tab.rightEditor.document)
                        )
                    }
                    Renderer {
                        renderDiffTab(pluginScope, tab)
                    }
                }
            } else {
                // No view is produced when either side could not be opened.
                null
            }
        }
    }
}

/**
 * Both editors are opened before any entity is created, so a failure on either side can be cleaned
 * up without leaving a half-built tab.
 */
private suspend fun createDiffTab(name: String, left: DiffSideLocation, right: DiffSideLocation): DiffTab? {
    val leftEditor = openEditor(left)
    val rightEditor = openEditor(right)
    return if (leftEditor != null && rightEditor != null) {
        // One random uid prefixes both editor keys so that tabs sharing a name get distinct keys.
        // The -left and -right suffixes separate the two sides of one tab.
        val uid = UID.random()
        change {
            val editorsOwner = EditorsOwner.new {}
            val diffTab = DiffTab.new {
                it[DiffTab.nameAttr] = name
                it[DiffTab.leftSideTitleAttr] = left.title
                it[DiffTab.rightSideTitleAttr] = right.title
                it[DiffTab.editorsOwnerAttr] = editorsOwner
                it[DiffTab.leftEditorAttr] = createDiffEditorEntity(editorsOwner, "$uid-$name-left", leftEditor, leftEditor.document.documentFileEntity?.savedLineSeparator)
                it[DiffTab.rightEditorAttr] = createDiffEditorEntity(editorsOwner, "$uid-$name-right", rightEditor, rightEditor.document.documentFileEntity?.savedLineSeparator)
                // Starts empty; the updateTabDiff worker fills in the diff and both markups once
                // the entity exists.
                it[DiffTab.diffAttr] = SideBySideDiff(emptyList())
                it[DiffTab.leftMarkupAttr] = emptyMarkup(leftEditor.document)
                it[DiffTab.rightMarkupAttr] = emptyMarkup(rightEditor.document)
            }
            // If an editor has a layout, its EditorTabRelationEntity is upserted by that layout
            // and pointed at this tab, so each layout keeps a single relation.
            leftEditor.getLayout()?.also { leftLayout ->
                upsert(EditorTabRelationEntity, EditorTabRelationEntity.editorLayoutAttr, leftLayout) {
                    it[EditorTabRelationEntity.ownerEntityAttr] = diffTab
                }
            }
            rightEditor.getLayout()?.also { rightLayout ->
                upsert(EditorTabRelationEntity, EditorTabRelationEntity.editorLayoutAttr, rightLayout) {
                    it[EditorTabRelationEntity.ownerEntityAttr] = diffTab
                }
            }
            // A scratch document behind either side is registered with the tab through
            // cascadeDelete.
            leftEditor.document.scratch?.also { scratch ->
                diffTab.cascadeDelete(scratch)
            }
            rightEditor.document.scratch?.also { scratch ->
                diffTab.cascadeDelete(scratch)
            }
            diffTab
        }
    } else {
        // One side could not be opened: drop the editor that was created for the other side
        change {
            leftEditor?.also { editorEntity ->
                maybeShared(editorEntity) {
                    delete(editorEntity)
                }
            }
            rightEditor?.also { editorEntity ->
                maybeShared(editorEntity) {
                    delete(editorEntity)
                }
            }
        }
        null
    }
}

/**
 * Maps a side location to an editor. A file goes through loadWorkingCopyEditor, text becomes a new
 * scratch document with a random name, and an Editor location opens a new editor on the document
 * found by uid. Null comes from a failed uid lookup or from loadWorkingCopyEditor.
 */
suspend fun openEditor(location: DiffSideLocation): EditorEntity? {
    return when (location) {
        is DiffSideLocation.File -> loadWorkingCopyEditor(location.address)
        is DiffSideLocation.Text -> {
            change {
                val scratch = createScratch(
                    location.value,
                    "diff-tab-editor-${UID.random()}",
                    location.writable,
                    location.mediaType,
                    location.language
                )
                // Every Text location gets its own scratch, so two sides with equal text still get
                // separate documents.
                createEditor(scratch.document, emptyList())
            }
        }
        is DiffSideLocation.Editor -> (byUidOrNull(location.documentId) as DocumentEntity?)?.let { doc ->
            change {
                createEditor(doc, emptyList())
            }
        }
    }
}

fun ContributionScope.updateTabDiff() {
    worker("update diff tab") {
        // Each DiffTab is paired with both document texts, and launchOnEach runs the body for each
        // such triple. An edit on either side therefore leads to a fresh diff for that tab.
        each(DiffTab).map { tab ->
            Triple(tab, tab.leftEditor.document.text, tab.rightEditor.document.text)
        }.launchOnEach { (tab, leftText, rightText) ->
            val ijDiff = ijDiff(leftText, rightText)
            // Both editors are assumed to have a layout; if one has none, the !! throws here.
            val leftLinesLayout = tab.leftEditor.editor.getLayout()!!.linesLayout
            val rightLinesLayout = tab.rightEditor.editor.getLayout()!!.linesLayout

            // Readers over the two texts follow the computed diff and feed the markup builder
            // below.
            val (leftReader, rightReader) = ijDiff.readers(leftText, rightText)
            // The first callback passes the left range, the right range, the left text and the
            // right editor to ApplyChunk, shown with the applyLeft icon. The second callback
            // mirrors this with the right range, left range, right text and left editor.
            val (leftMarkup, rightMarkup) = makeTwoSideDiffMarkup(
                leftReader,
                leftLinesLayout,
                rightReader,
                rightLinesLayout,
                { l, r ->
                    val applyChunk = ApplyChunk(
                        l.editRange,
                        r.editRange,
                        leftText,
                        tab.rightEditor.editor
                    )
                    applyChunkWidget(applyChunk, IconKeys.Vcs.applyLeft)
                },
                { l, r ->
                    val applyChunk = ApplyChunk(
                        r.editRange,
                        l.editRange,
                        rightText,
                        tab.leftEditor.editor
                    )
                    applyChunkWidget(applyChunk, IconKeys.Vcs.applyRight)
                }
            )

            // The diff and both markups are set in one change, so they are written together.
            change {
                set(tab, DiffTab.diffAttr, ijDiff)
                set(tab.leftMarkup, DiffSideEditorMarkupEntity.markupAttr, leftMarkup)
                set(tab.rightMarkup, DiffSideEditorMarkupEntity.markupAttr, rightMarkup)
            }
        }
    }
}

/**
 * Gives the tooltip text for each title kind: the file's name, "Selection from" followed by the
 * source's name, or the literal text.
 */
private fun DiffSideLocationTitle.toTooltip(): String = when (this) {
    is DiffSideLocationTitle.File -> address.name
    is DiffSideLocationTitle.Selection -> "Selection from ${source.name}"
    is DiffSideLocationTitle.Text -> value
}
