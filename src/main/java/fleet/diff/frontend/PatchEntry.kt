/*
 * Models what an expanded delta shows: nothing renderable, identical content with both line
 * endings, a single side with its VCS status, or a two-sided diff. Content is drawn as a Compose
 * column inside the Noria runtime. SplitPartScrollState wraps a scroll-state cell and copies every
 * value written to it into its followers' cells, so panes can scroll together. The two editor
 * renderers both forward to editorWithGutterView with the same arguments.
 */
package fleet.diff.frontend

import andel.text.LineEnding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import fleet.frontend.VcsStatus
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.frontend.ui.editor.editorWithGutterView
import noria.NoriaContext
import noria.StateCell
import noria.impl.Runtime
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel
import noria.ui.components.editor.GutterSide
import noria.ui.core.ScrollState

/** What a delta shows when expanded. */
sealed class PatchEntry {
  object NotRenderable : PatchEntry()
  /**
   * Both sides' endings are kept, so an entry can report matching content while still showing that
   * the endings differ.
   */
  data class Identical(val leftLineEnding: LineEnding?, val rightLineEnding: LineEnding?) : PatchEntry()
  data class OneSide(val editor: DiffSideEditor, val status: VcsStatus) : PatchEntry()
  data class Diff(val left: DiffSideEditor, val right: DiffSideEditor) : PatchEntry()

  /** The line between the plaque and the entry. */
  @Composable
  fun renderDivider(context: NoriaContext) {
    context.child("divider")
  }

  @Composable
  fun renderContent(context: NoriaContext, focus: StateCell<DeltasViewFocusState?>) {
    // The column gets this entry and the focus cell, with an unspecified Dp as its first argument.
    Runtime.rendering(context) { Column(content = PatchEntryColumnLambda(Dp.Unspecified, this, focus)) }
  }

  /** A patch entry shows everything inside its island, so nothing goes below it. */
  fun renderExpandedContent(scope: ColumnScope) = Unit
}

/** A pane's scroll state that moves its followers along with it. */
class SplitPartScrollState(private val cell: StateCell<ScrollState>) : StateCell<ScrollState> {
  private val followers = mutableListOf<SplitPartScrollState>()

  /**
   * Following works one way: a.addFollowers(b) moves b when a moves, but a moves with b only if
   * b.addFollowers(a) is also called. A follower added twice is written twice.
   */
  fun addFollowers(vararg others: SplitPartScrollState) {
    followers += others
  }

  override var value: ScrollState
    get() = cell.value
    set(value) {
      cell.value = value
      // Writes go to the followers' inner cells, not through their setters. Followers' own
      // followers therefore stay put, and two panes that follow each other cannot recurse.
      followers.forEach { it.cell.value = value }
    }
}

/**
 * Each call returns a new ScrollState, so no two views share one.
 */
fun oneSidePatchEntryViewInitialState(): ScrollState = ScrollState()

@Composable
fun oneSidePatchEntryViewRenderer(context: NoriaContext, data: State<EditorData>, model: EditorModel, side: GutterSide, gutter: GutterExtenderProvider?) =
  context.editorWithGutterView(data, model, side, gutter)

@Composable
fun diffEntryViewRenderer(context: NoriaContext, data: State<EditorData>, model: EditorModel, side: GutterSide, gutter: GutterExtenderProvider?) =
  context.editorWithGutterView(data, model, side, gutter)
