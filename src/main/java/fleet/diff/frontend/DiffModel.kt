/*
 * Builds one side of a diff view and the markup that lines the sides up. diffEditor folds
 * unchanged text into slices around the diff fragments, or keeps one slice when collapsing is off.
 * It merges collapse and alignment interlines into the editor's own interlines, lays the lines out
 * again and cuts that layout to the slices. makeTwoSideDiffMarkup pairs the fragments of both
 * readers and builds colors, word highlights, gutter widgets and spacer interlines for each side,
 * which applyMarkup then appends. Most intervals here draw fresh ids from the shared counter
 * EditorLayoutEntity.nextId.
 */
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.GutterWidget
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.lines.LinesLayout
import andel.lines.layoutLines
import andel.lines.max
import andel.lines.slice
import andel.text.TextLines
import andel.text.TextRange
import andel.text.textLines

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.entities

import fleet.compose.theme.theme
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentReader
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.SideBySideDiff
import fleet.diff.common.buildDiffSlices
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.layout
import fleet.frontend.ui.editor.EditorEntityKey
import fleet.frontend.ui.editor.EditorSettingsKey
import fleet.kernel.plugins.PluginScope
import fleet.util.incrementAndGet

import noria.NoriaContext
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import noria.model.editorScheme
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.PaintCurrentLine

/**
 * Height passed to LinesLayout.slice as the padding around the slices.
 */
private val slicePadding = LineBasedHeight.ONE_LINE

/**
 * Passed to buildDiffSlices as the context argument when slices are built around the fragments.
 */
private const val DiffContext = 3L

/**
 * Single-opponent form: wraps the other side in a one-element list, and collapses unchanged text
 * by default.
 */
fun diffEditor(
    our: DiffSideEditorWithReader,
    their: DiffSideEditorWithReader,
    withCollapsed: Boolean = true,
    renderCollapseInterline: Boolean = false,
): DiffSideEditor = diffEditor(
    our = our,
    their = listOf(their),
    withCollapsed = withCollapsed,
    renderCollapseInterline = renderCollapseInterline,
)

fun diffEditor(
    our: DiffSideEditorWithReader,
    their: List<DiffSideEditorWithReader>,
    withCollapsed: Boolean,
    renderCollapseInterline: Boolean,
): DiffSideEditor {
    // With collapsing on, slices come from our fragments and from any ranges the user has
    // expanded; otherwise one slice spans the whole text.
    val sliceInfo =
        if (withCollapsed) {
            slice(
                our.editor.data,
                our.reader,
            )
        }
        else {
            SliceInfo.singleSlice(our.editor.data.text)
        }
    // Interlines must be final before layoutLines runs, because their heights shape the layout.
    // The order is the editor's own interlines, then the collapse markers, then the alignment
    // spacers.
    val interlines =
        our.editor.data.interlines.plus(
            collapseInterlines(sliceInfo, renderCollapseInterline),
        ).plus(alignmentInterlines(our, their))
    val outerEditorEntity = our.editor.data.meta.get(EditorEntityKey)
    // Reuses the soft wrap builder from the outer editor's line cache so lines wrap the same way
    // as there; without an entity or cache a fixed-width builder is used.
    val softWrapBuilder = outerEditorEntity?.layout?.linesCache?.softWrapBuilder ?: FixedWidthSoftWrapBuilder()
    val linesCache = layoutLines(
        our.editor.data.text,
        our.editor.data.inlays,
        interlines,
        softWrapBuilder = softWrapBuilder,
    )
    // Line status is shown only when a gutter extender is present. The new layout is sliced with
    // the pad flags from sliceInfo, which decide whether padding goes before the first slice and
    // after the last.
    return our.editor.copy(
        data = our.editor.data.copy(
            interlines = interlines,
            settings = our.editor.data.settings.assoc(
                EditorSettingsKey(EditorRenderingSettingsKeys.showLineStatus),
                our.editor.gutterExtender != null,
            ),
            meta = our.editor.data.meta.assoc(PaintCurrentLine, true),
            linesLayout = linesCache.linesLayout()
                .slice(sliceInfo.slices, slicePadding, sliceInfo.padFirst, sliceInfo.padLast),
        ),
    )
}

/**
 * Appends rather than replaces: markup, gutter widgets and interlines already on the editor are
 * kept, and the new ones are added after them.
 */
fun DiffSideEditor.applyMarkup(markup: DiffSideEditorMarkup): DiffSideEditor =
    copy(
        data = data.copy(
            markup = data.markup + markup.markup,
            gutterWidgets = data.gutterWidgets + markup.gutterWidgets,
            interlines = data.interlines + markup.interlines
        )
    )

/**
 * Left-side palette: text only on our side is painted as deleted, text only on the other side as
 * added, and text on both sides as modified.
 */
val leftMarkupColors =
    MarkupColors(
        onlyOurFragment = editorScheme.diffDeleted,
        onlyTheirFragment = editorScheme.diffAdded,
        notOnlyOurFragment = editorScheme.diffModified,
        onlyOurWord = editorScheme.diffDeletedWord,
        onlyTheirWord = editorScheme.diffAddedEmpty,
        notOnlyOurWord = editorScheme.diffModifiedWord,
    )

/**
 * Mirror of the left palette: on the right, our-only text counts as added and their-only text as
 * deleted.
 */
val rightMarkupColors =
    MarkupColors(
        onlyOurFragment = editorScheme.diffAdded,
        onlyTheirFragment = editorScheme.diffDeleted,
        notOnlyOurFragment = editorScheme.diffModified,
        onlyOurWord = editorScheme.diffAddedWord,
        onlyTheirWord = editorScheme.diffDeletedEmpty,
        notOnlyOurWord = editorScheme.diffModifiedWord,
    )

/**
 * Builds markup for both sides at once. Fragments are paired by index through zip, so when one
 * reader yields more fragments the extra ones get no markup. Both widget builders receive the pair
 * in (left, right) order whichever side they serve.
 */
fun makeTwoSideDiffMarkup(
    left: DiffFragmentReader,
    leftLayout: LinesLayout,
    right: DiffFragmentReader,
    rightLayout: LinesLayout,
    leftWidgetBuilder: ((DiffFragment, DiffFragment) -> ApplyWidget)? = null,
    rightWidgetBuilder: ((DiffFragment, DiffFragment) -> ApplyWidget)? = null,
): Pair<DiffSideEditorMarkup, DiffSideEditorMarkup> {
    var leftMarkup = DiffSideEditorMarkup()
    var rightMarkup = DiffSideEditorMarkup()
    (left.fragments() zip right.fragments()).forEach { (left, right) ->

        leftMarkup = leftMarkup.append(
            singleFragmentMarkup(
                ourFragment = left,
                theirFragments = listOf(right),
                theirLayouts = listOf(rightLayout),
                markupColors = leftMarkupColors,
                widget = leftWidgetBuilder?.invoke(left, right)
            )
        )

        // The right side is built with the roles swapped: right is ours, left is theirs, measured
        // against the left layout.
        rightMarkup = rightMarkup.append(
            singleFragmentMarkup(
                ourFragment = right,
                theirFragments = listOf(left),
                theirLayouts = listOf(leftLayout),
                markupColors = rightMarkupColors,
                widget = rightWidgetBuilder?.invoke(left, right)
            )
        )
    }

    return Pair(leftMarkup, rightMarkup)
}

/**
 * Markup for one fragment of our side. A fragment with lines gets a paint, an optional gutter
 * widget and an optional spacer. A fragment with zero lines has no text to paint, so it only gets
 * an interline that reserves room for the other side's lines.
 */
fun singleFragmentMarkup(
    ourFragment: DiffFragment,
    theirFragments: List<DiffFragment>,
    theirLayouts: List<LinesLayout>,
    markupColors: MarkupColors,
    widget: ApplyWidget? = null
): DiffSideEditorMarkup {
    var markup = DiffSideEditorMarkup()
    if (ourFragment.lineCount > 0) {
        markup = markup.addMarkup(
            fragmentMarkup(
                ourFragment = ourFragment,
                theirFragments = theirFragments,
                colors = markupColors,
            )
        )

        // The widget is anchored at the fragment's start offset.
        widget?.let {
            markup = markup.addGutterWidget(gutterWidget(ourFragment, it))
        }

        modifiedInterline(
            ourFragment = ourFragment,
            theirFragments = theirFragments,
            theirLayouts = theirLayouts,
        )?.let {
            markup = markup.addInterline(it)
        }
    }
    else {
        // For an empty fragment the widget goes into the interline's gutter instead of a separate
        // gutter widget.
        markup =
            markup.addInterline(
                diffFragmentInterline(
                    ourFragment = ourFragment,
                    theirFragments = theirFragments,
                    theirLayouts = theirLayouts,
                    color = markupColors.onlyTheirFragment,
                    widget = widget
                )
            )
    }


    return markup
}

fun fragmentMarkup(
    ourFragment: DiffFragment,
    theirFragments: List<DiffFragment>,
    colors: MarkupColors,
): List<Interval<Long, MarkupData>> {
    // all() is true on an empty list, so with no opposing fragments the fragment counts as ours
    // only.
    val allEmpty = theirFragments.all { it.lineCount == 0 }

    val color = if (allEmpty) colors.onlyOurFragment else colors.notOnlyOurFragment

    val fragmentPaintInterval: Interval<Long, MarkupData> =
        Interval(
            EditorLayoutEntity.nextId.incrementAndGet(),
            ourFragment.paintRange,
            false,
            false,
            color,
        )

    val wordPaints: List<Interval<Long, MarkupData>> =
        if (ourFragment.type == DiffFragmentType.MODIFIED) {
            // Words are matched by index, so each opposing fragment must have a word range at
            // every index of ours.
            val theirWords = theirFragments.map { it.wordRanges }
            // An empty word of ours means the text exists only on the other side. A word whose
            // counterparts are all empty exists only here. Anything else is a shared modification.
            ourFragment.wordRanges.mapIndexed { index, word ->
                val wordColor =
                    if (word.isEmpty())
                        colors.onlyTheirWord
                    else if (theirWords.all { it[index].isEmpty() })
                        colors.onlyOurWord
                    else
                        colors.notOnlyOurWord
                Interval(
                    EditorLayoutEntity.nextId.incrementAndGet(),
                    word,
                    false,
                    false,
                    wordColor,
                )
            }
        }
        else {
            emptyList()
        }


    // Word paints come first in the list, and the whole-fragment paint comes last.
    return wordPaints + fragmentPaintInterval
}

/**
 * Zero-width range at the fragment start, so the widget sits on the fragment's first line.
 */
private fun gutterWidget(fragment: DiffFragment, widget: GutterWidget): Interval<Long, GutterWidget> =
    Interval(
        EditorLayoutEntity.nextId.incrementAndGet(),
        TextRange(fragment.startOffset, fragment.startOffset),
        false,
        false,
        widget,
    )

/**
 * Vertical distance from line startLine + lineOffset down to the top of the line holding
 * endOffsetExcluding. With lineOffset = k the first k lines are skipped and only the rest is
 * measured.
 */
private fun DiffFragment.height(layout: LinesLayout, lineOffset: Int = 0): LineBasedHeight {
    val fromLine = layout.nth(startLine + lineOffset)
    val toLine = layout.line(endOffsetExcluding)
    return toLine.lineTop - fromLine.lineTop
}

/**
 * When our modified fragment has fewer lines than an opposing one, reserves the height of the
 * extra lines below it. Example: ours has 2 lines and theirs has 5, so theirs is measured from its
 * third line and gives the height of 3 lines. The largest such height over all opposing fragments
 * is used.
 */
fun modifiedInterline(
    ourFragment: DiffFragment,
    theirFragments: List<DiffFragment>,
    theirLayouts: List<LinesLayout>,
): Interval<Long, Interline>? {
    val diffHeight: LineBasedHeight =
        theirFragments.zip(theirLayouts).fold(LineBasedHeight.ZERO) { diffHeight, (theirFragment, theirLayout) ->
            if (ourFragment.lineCount < theirFragment.lineCount) {
                diffHeight max theirFragment.height(theirLayout, ourFragment.lineCount)
            }
            else
                diffHeight
        }

    // Only MODIFIED fragments with a positive gap get a spacer. Otherwise null is returned and
    // singleFragmentMarkup adds nothing.
    return if (ourFragment.type == DiffFragmentType.MODIFIED && diffHeight > LineBasedHeight.ZERO) {
        // Anchored on the fragment's last character so the spacer sits below its last line.
        // coerceAtLeast guards an end offset of 0.
        val offset = (ourFragment.endOffsetExcluding - 1).coerceAtLeast(0)
        Interval(
            EditorLayoutEntity.nextId.incrementAndGet(),
            TextRange(offset, offset),
            false,
            false,
            DiffFragmentInterline(
                height = diffHeight,
                binding = Interline.Binding.BelowLine,
                color = editorScheme.transparent
            ),
        )
    }
    else
        null
}

/**
 * Spacer for a fragment with no lines on our side. Its height is the tallest opposing fragment.
 * topPadding is the largest amount by which an opposing first line is taller than one plain line,
 * so drawing starts level with that line.
 */
fun diffFragmentInterline(
    ourFragment: DiffFragment,
    theirFragments: List<DiffFragment>,
    theirLayouts: List<LinesLayout>,
    color: TextAttributesKey,
    widget: ApplyWidget?,
): Interval<Long, Interline> {
    val (maxHeight, firstLineHeightDiff) =
        theirFragments.zip(theirLayouts)
            .fold(
                LineBasedHeight.ZERO to LineBasedHeight.ZERO,
                { (maxHeight, firstLineHeightDiff), (theirFragment, theirLayout) ->
                    (maxHeight max theirFragment.height(theirLayout)) to
                        (firstLineHeightDiff max (theirLayout.line(theirFragment.startOffset).totalHeight - LineBasedHeight.ONE_LINE))
                })

    return Interval(
        EditorLayoutEntity.nextId.incrementAndGet(),
        ourFragment.paintRange,
        false,
        false,
        DiffFragmentInterline(
            height = maxHeight,
            binding = if (ourFragment.startLine > 0) Interline.Binding.BelowLine else Interline.Binding.AboveLine,
            color = color,
            topPadding = firstLineHeightDiff,
            gutterContent = { widget?.let { ApplyWidgetIconButton(it) } }),
    )
}

/**
 * One collapse marker above each slice. The first slice gets one only when text is hidden before
 * it, and the last slice gets an extra marker below it when text is hidden after it. Ids and the
 * index given to CollapseInterline follow slice order, and the trailing marker uses the slice
 * count.
 */
private fun collapseInterlines(sliceInfo: SliceInfo, render: Boolean): Intervals<Long, Interline> {
    if (sliceInfo.slices.isEmpty())
        return Intervals.empty()

    val interlines = sliceInfo.slices.mapIndexedNotNull { i, r ->
        if (sliceInfo.padFirst || i != 0) Interval(
            i.toLong(),
            r.first,
            r.last,
            false,
            false,
            CollapseInterline(Interline.Binding.AboveLine, render, i)
        ) else null
    }.toMutableList()
    val last = sliceInfo.slices.last()
    if (sliceInfo.padLast) {
        interlines += Interval(
            sliceInfo.slices.size.toLong(),
            last.first,
            last.last,
            false,
            false,
            CollapseInterline(
                Interline.Binding.BelowLine,
                render,
                sliceInfo.slices.size
            )
        )
    }
    return Intervals.droppingCollapsed().fromIntervals(interlines)
}

fun patchEntry(
    left: DiffSideEditor?,
    right: DiffSideEditor?,
    diff: SideBySideDiff?,
    renderable: Boolean = true,
): PatchEntry? =
    PatchEntryBuilder().build(left, right, diff, renderable)

@Composable
fun NoriaContext.patchEntry(
    pluginScope: PluginScope,
    left: DiffEditorEntity?,
    right: DiffEditorEntity?,
    diff: SideBySideDiff?,
    renderable: Boolean = true,
): PatchEntry? {
    val leftEditor = maybeEditorForDiff(pluginScope, left, theme)
    val rightEditor = maybeEditorForDiff(pluginScope, right, theme)
    return patchEntry(
        left = leftEditor,
        right = rightEditor,
        diff = diff,
        renderable = renderable,
    )
}

// Splits the text into visible slices around the diff fragments, keeping the ranges the user has expanded
private fun slice(editorData: EditorData, reader: DiffFragmentReader): SliceInfo {
    // Line boundaries of the current text, used by buildDiffSlices and the padding checks.
    val lines = editorData.text.view().textLines(false)
    val entity = editorData.meta.get(EditorEntityKey)
    val expanded: List<LongRange> =
        if (entity != null) {
            // At most one DiffExpansionHolder may be attached to the editor entity; require throws
            // when a second one is found.
            var holder: DiffExpansionHolder? = null
            for (candidate in EditorComponentEntity.editorAttr.entities(entity).filterIsInstance<DiffExpansionHolder>()) {
                require(holder == null) { "Collection contains more than one matching element: $holder, $candidate" }
                holder = candidate
            }
            // Without a holder nothing is expanded. Each stored range becomes an inclusive
            // LongRange from..to.
            holder?.expanded?.asIterable()?.map { LongRange(it.from, it.to) } ?: emptyList()
        }
        else {
            emptyList()
        }
    val slices = buildDiffSlices(reader.fragments(), editorData.text, lines, DiffContext, expanded)
    return SliceInfo(slices, shouldPadFirst(slices, lines), shouldPadLast(slices, lines))
}

/**
 * True when the first slice starts below the document's first line, meaning hidden text sits above
 * it. Returns false for an empty slice list.
 */
internal fun shouldPadFirst(slices: List<LongRange>, lines: TextLines): Boolean =
    slices.firstOrNull()?.let { first -> !lines.atCharOffset(first.first).isFirstLine } ?: false

/**
 * True when the last slice ends above the document's last line, meaning hidden text follows it.
 * Returns false for an empty slice list.
 */
internal fun shouldPadLast(slices: List<LongRange>, lines: TextLines): Boolean =
    slices.lastOrNull()?.let { last -> !lines.atCharOffset(last.last).isLastLine } ?: false

fun assoc(left: DiffSideEditor, right: DiffSideEditor): DiffSideEditor =
    assoc(left, listOf(right))

/**
 * Stores the data of every opposing side followed by our own data under DiffSideEditorsDataKey, so
 * ours is always the last entry in that list.
 */
fun assoc(our: DiffSideEditor, theirs: List<DiffSideEditor>): DiffSideEditor =
    our.copy(data = our.data.copy(meta = our.data.meta.assoc(DiffSideEditorsDataKey, theirs.map { it.data } + our.data)))
