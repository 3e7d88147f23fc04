// Stand-in of the IntelliJ platform (the host, which no registry here serves): dialogs on the console: each prints its
// message and reads its answer from standard input (end of input closes it).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

interface InputValidator {
  fun checkInput(inputString: String): Boolean
}

object Messages {
  private class ConsoleIcon(private val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}

    override fun getIconWidth() = 0

    override fun getIconHeight() = 0

    override fun toString() = name
  }

  private val errorIcon: Icon = ConsoleIcon("error")
  private val warningIcon: Icon = ConsoleIcon("warning")
  private val informationIcon: Icon = ConsoleIcon("information")

  @JvmStatic
  fun getErrorIcon() = errorIcon

  @JvmStatic
  fun getWarningIcon() = warningIcon

  @JvmStatic
  fun getInformationIcon() = informationIcon

  @JvmStatic
  fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
    println("[$icon] $title: $message")
  }

  /** The index of the option chosen by its number or text, the default one for an empty line, -1 when closed. */
  @JvmStatic
  fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
    showMessageDialog(project, message, title, icon)
    options.forEachIndexed { index, option -> println("  ${index + 1}. $option") }
    val answer = readLine()?.trim() ?: return -1
    if (answer.isEmpty()) return defaultOptionIndex
    return answer.toIntOrNull()?.minus(1)?.takeIf { it in options.indices } ?: options.indexOf(answer)
  }

  /** The line read (the initial value for an empty one), or null when closed. */
  @JvmStatic
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
    println("$title: $message [${initialValue.orEmpty()}]")
    val answer = readLine()?.trim()?.ifEmpty { initialValue } ?: return null
    return answer.takeIf { validator?.checkInput(it) != false }
  }
}
