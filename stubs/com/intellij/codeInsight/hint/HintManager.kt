// Stand-in of the IntelliJ platform (the host, which no registry here serves): a hint is printed.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager {
  fun showErrorHint(editor: Editor, text: String) {
    println("[error hint] ${editor.virtualFile.name}: $text")
  }

  companion object {
    private val instance = HintManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
