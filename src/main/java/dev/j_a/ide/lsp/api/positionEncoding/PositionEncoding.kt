package dev.j_a.ide.lsp.api.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** How a server counts the characters of a line: in UTF-16 code units, UTF-8 bytes or code points. */
enum class PositionEncoding(val id: String) {
  UTF16("utf-16"),
  UTF8("utf-8"),
  UTF32("utf-32");

  private fun units(codePoint: Int): Int = when (this) {
    UTF16 -> Character.charCount(codePoint)
    UTF8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
    UTF32 -> 1
  }

  fun offsetToPosition(document: Document, offset: Int): Position {
    val line = document.getLineNumber(offset)
    val start = document.getLineStartOffset(line)
    return Position(line, document.charsSequence.subSequence(start, offset).codePoints().map(::units).sum())
  }

  /** The offset of [position], at the end of its line when the line is shorter, at the end of the text past it. */
  fun positionToOffset(document: Document, position: Position): Int {
    if (position.line >= document.lineCount) return document.textLength
    val chars = document.charsSequence
    var offset = document.getLineStartOffset(position.line)
    val end = document.getLineEndOffset(position.line)
    var counted = 0
    while (offset < end && counted < position.character) {
      val codePoint = Character.codePointAt(chars, offset)
      counted += units(codePoint)
      offset += Character.charCount(codePoint)
    }
    return offset
  }

  companion object {
    /** The encoding that a server chose, UTF-16 when it chose none. */
    @JvmStatic
    fun of(id: String?) = entries.firstOrNull { it.id == id } ?: UTF16
  }
}

fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range) =
  TextRange(encoding.positionToOffset(document, range.start), encoding.positionToOffset(document, range.end))
