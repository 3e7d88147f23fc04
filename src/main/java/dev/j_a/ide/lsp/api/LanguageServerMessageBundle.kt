/*
 * Loads the bundle once and formats its messages with MessageFormat.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

/** The library's messages, `messages/LanguageServerBundle.properties`. */
object LanguageServerMessageBundle {
  private val bundle = ResourceBundle.getBundle("messages.LanguageServerBundle")

  /**
   * params fill {0}, {1} and so on, and a missing key throws MissingResourceException.
   */
  @JvmStatic
  fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
