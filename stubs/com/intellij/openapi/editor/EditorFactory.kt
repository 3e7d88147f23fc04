// Stand-in of the IntelliJ platform (the host, which no registry here serves): the editor factory, for its multicaster.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.EditorEventMulticaster

class EditorFactory {
  val eventMulticaster = EditorEventMulticaster()

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance() = instance
  }
}
