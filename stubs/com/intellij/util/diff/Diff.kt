// Stand-in for the maker's IDE line-diff utility; the line diff is computed by java-diff-utils.
package com.intellij.util.diff

import com.github.difflib.DiffUtils

object Diff {
  /** Maps [line] of [before] to its line in [after]; a line inside a change maps to the change's start on the other side when [approximate], else to -1. */
  fun translateLine(before: CharSequence, after: CharSequence, line: Int, approximate: Boolean): Int {
    var shift = 0
    for (delta in DiffUtils.diff(before.lines(), after.lines()).deltas) {
      val source = delta.source
      if (line < source.position) break
      if (line < source.position + source.size()) return if (approximate) delta.target.position else -1
      shift = delta.target.position + delta.target.size() - source.position - source.size()
    }
    return line + shift
  }
}
