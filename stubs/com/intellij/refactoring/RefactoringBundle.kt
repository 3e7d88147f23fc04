// Stand-in of the IntelliJ platform (the host, which no registry here serves): the refactoring messages.
package com.intellij.refactoring

import java.text.MessageFormat
import java.util.ResourceBundle

object RefactoringBundle {
  private val bundle = ResourceBundle.getBundle("messages.RefactoringBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)

  @JvmStatic
  fun getCannotRefactorMessage(message: String?): String = message("cannot.perform.refactoring") + (message?.let { "\n$it" } ?: "")
}
