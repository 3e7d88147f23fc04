// Stand-in of the IntelliJ platform (the host, which no registry here serves): a document holds its text, applies edits
// (not to a read-only file) and tells the document listeners; an editor shows one with its caret.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Document(text: CharSequence, internal val file: VirtualFile?) {
  private val content = StringBuilder(text)

  val charsSequence: CharSequence
    get() = content
  val text: String
    get() = content.toString()
  val textLength: Int
    get() = content.length
  val lineCount: Int
    get() = content.count { it == '\n' } + 1
  val isWritable: Boolean
    get() = file?.isWritable ?: true

  var modificationStamp = 0L
    private set

  fun getLineNumber(offset: Int): Int = (0 until offset).count { content[it] == '\n' }

  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = content.indexOf("\n", offset) + 1 }
    return offset
  }

  fun getLineEndOffset(line: Int): Int = content.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) content.length else it }

  /**
   * Unlike the IntelliJ platform, where document changes require a write action, this stub changes
   * the text from any thread without checking.
   */
  fun replaceString(startOffset: Int, endOffset: Int, text: CharSequence) {
    if (!isWritable) throw ReadOnlyModificationException(this, "Cannot modify a read-only file: $file")
    content.replace(startOffset, endOffset, text.toString())
    modificationStamp++
    EditorFactory.getInstance().eventMulticaster.documentChanged(DocumentEvent(this))
  }

  fun insertString(offset: Int, text: CharSequence) = replaceString(offset, offset, text)

  fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  fun setText(text: CharSequence) = replaceString(0, content.length, text)
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class CaretModel {
  var offset = 0

  fun moveToOffset(offset: Int) {
    this.offset = offset
  }
}

class Editor(val project: Project?, val document: Document, val virtualFile: VirtualFile) {
  val caretModel = CaretModel()
}
