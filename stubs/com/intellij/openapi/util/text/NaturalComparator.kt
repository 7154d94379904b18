// Stand-in for the maker's IDE natural string order: digit runs compare by value, other characters case-insensitively.
package com.intellij.openapi.util.text

class NaturalComparator private constructor() : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
      if (a[i].isDigit() && b[j].isDigit()) {
        val x = a.drop(i).takeWhile { it.isDigit() }
        val y = b.drop(j).takeWhile { it.isDigit() }
        i += x.length
        j += y.length
        val (u, v) = x.trimStart('0') to y.trimStart('0')
        val c = if (u.length != v.length) u.length - v.length else u.compareTo(v)
        if (c != 0) return c
      }
      else {
        val c = a[i].lowercaseChar().compareTo(b[j].lowercaseChar())
        if (c != 0) return c
        i++
        j++
      }
    }
    return (a.length - i).compareTo(b.length - j).takeIf { it != 0 } ?: a.compareTo(b)
  }

  companion object {
    @JvmField
    val INSTANCE = NaturalComparator()
  }
}
