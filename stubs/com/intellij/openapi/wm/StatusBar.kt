// Stand-in of the IntelliJ platform (the host, which no registry here serves): the status bar's text is printed.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

object StatusBar {
  object Info {
    @JvmStatic
    fun set(text: String?, project: Project?) {
      println("[status] ${text.orEmpty()}")
    }
  }
}
