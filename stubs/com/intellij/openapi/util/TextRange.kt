// Stand-in of the IntelliJ platform (the host, which no registry here serves): a range of offsets in a text.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
}
