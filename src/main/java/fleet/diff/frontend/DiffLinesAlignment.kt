/*
 * Computes transparent padding interlines for our diff side so that its lines line up with the
 * other sides. Line iterators over our side and every other side advance together and realign
 * after each fragment. At each step the tallest other line is compared with ours, and any height
 * gap becomes zero-width interlines at our line's start.
 */
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.text.TextRange
import fleet.frontend.editor.EditorLayoutEntity
import fleet.util.incrementAndGet
import noria.model.editorScheme

fun alignmentInterlines(our: DiffSideEditorWithReader, their: List<DiffSideEditorWithReader>): Intervals<Long, Interline> {
  val interlines = mutableListOf<Interval<Long, Interline>>()
  
  val ourFragments = our.reader.fragments()
  val ourIterator = LinesIterator(our.editor.data.text, our.editor.data.linesLayout, ourFragments)

  val theirIterators = their.map { LinesIterator(it.editor.data.text, it.editor.data.linesLayout, it.reader.fragments()) }

  var fragmentIdx = 0
  
  // Loops until every iterator is exhausted; an exhausted iterator is simply skipped.
  while (ourIterator.isValid() || theirIterators.any { it.isValid() }) {
    while (ourIterator.isValid() && ourIterator.skippedFragment(fragmentIdx)) { 
      fragmentIdx++
    }

    // If our side is on the line after the current fragment, the others are advanced to it; if all
    // the others are there, ours catches up. Either way the sides meet again before heights are
    // compared.
    if (ourIterator.isAtLineAfterFragment(fragmentIdx)) {
      theirIterators.forEach { iterator ->
        while (iterator.isValid() && !iterator.isAtLineAfterFragment(fragmentIdx)) {
          iterator.next()
        }
      }
    } else if (theirIterators.all { it.isAtLineAfterFragment(fragmentIdx) }) {
      while (ourIterator.isValid() && !ourIterator.isAtLineAfterFragment(fragmentIdx)) {
        ourIterator.next()
      }
    }

    if (ourIterator.isValid()) {
      val currentLine = ourIterator.peek()
      measureHeightDiff(currentLine, theirIterators)?.let { diff ->
        // need to add alignment to first line
        if (diff.firstLineDh > LineBasedHeight.ZERO) {
          // The other side's interlines on its tallest line are copied onto our line with the same
          // heights and bindings.
          val theirInterlines = their[diff.theirIndex].editor.data.interlines.query(diff.theirLine.from, diff.theirLine.to)
          theirInterlines.forEach {
            interlines += makeInterval(currentLine.from, it.data.height, it.data.binding)
          }
        }
        // need add alignment after our text
        if (diff.restLinesDh > LineBasedHeight.ZERO) {
          interlines += makeInterval(currentLine.from, diff.restLinesDh, Interline.Binding.BelowLine)
        }
      }
    }

    // Each valid iterator moves one line per pass, so the loop ends.
    if (ourIterator.isValid()) ourIterator.next()
    theirIterators.forEach { if (it.isValid()) it.next() }
  }

  return Intervals.droppingCollapsed().fromIntervals(interlines)
}

/**
 * Each padding interline gets a fresh id from EditorLayoutEntity.nextId and an empty range at
 * offset.
 */
private fun makeInterval(offset: Long, height: LineBasedHeight, binding: Interline.Binding): Interval<Long, Interline> = Interval(
    incrementAndGet(EditorLayoutEntity.nextId),
    TextRange(offset, offset),
    false,
    false,
    DiffFragmentInterline(
      height,
      binding,
      editorScheme.transparent
    )
  )

// returns the first of the lines with maximum height if it is larger than our line, and height difference
private fun measureHeightDiff(currentLine: LinesIterator.WrappedLine, theirIterators: List<LinesIterator>): WrappedLinesHeightDiff? =
  theirIterators.mapIndexedNotNull { index, iterator ->
    if (iterator.isValid()) {
      iterator.peek() to index
    } else {
      null
    }
  }.maxByOrNull { it.first.lineHeight }
    ?.takeIf { (theirLine, _) -> theirLine.lineHeight > currentLine.lineHeight }
    ?.let { (theirLine, theirLineIndex) ->
      val firstLineDh = if (theirLine.firstPartHeight > currentLine.firstPartHeight) (theirLine.firstPartHeight - currentLine.firstPartHeight) else LineBasedHeight.ZERO
      // Example: their line is 3 tall with a first part of 2, and ours is 1 tall with a first part
      // of 1. That gives firstLineDh 1 and restDh 3 - 1 - 1 = 1.
      val restDh = theirLine.lineHeight - currentLine.lineHeight - firstLineDh

      WrappedLinesHeightDiff(firstLineDh, restDh, theirLine, theirLineIndex)
    }
