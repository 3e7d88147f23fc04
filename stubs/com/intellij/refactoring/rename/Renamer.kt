// Stand-in of the IntelliJ platform (the host, which no registry here serves): the Rename action's choices, given by the
// renamerFactory extensions of plugin.xml.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface Renamer {
  fun getPresentableText(): String

  fun performRename()
}

interface RenamerFactory {
  fun createRenamers(dataContext: DataContext): Collection<Renamer>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory")
  }
}
