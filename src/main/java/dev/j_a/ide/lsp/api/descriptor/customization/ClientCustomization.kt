package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.MessageParams

/** What a descriptor may change of how the client behaves. */
open class ClientCustomization {
  open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()

  open val languageSyntaxSupport = LanguageSyntaxSupport()
}

open class ClientWindowUserInterfaceSupport {
  enum class MessageDisplayType { Dialog, Suppressed }

  enum class LanguageServerMessageGroupType { RenameError }

  /** How `window/showMessage` shows [params]: by default, every message in a dialog. */
  open fun getMessageType(params: MessageParams) = MessageDisplayType.Dialog

  open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup("Language Server $type")
}

open class LanguageSyntaxSupport {
  /**
   * The identifier around [offset] (ending at it included), null where there is none;
   * [isIdentifierPart] tells its characters, Java's when null.
   */
  open fun findIdentifierRange(document: Document, offset: Int, isIdentifierPart: ((Char) -> Boolean)?): TextRange? {
    val part = isIdentifierPart ?: { c: Char -> Character.isJavaIdentifierPart(c) }
    val chars = document.charsSequence
    var start = offset
    while (start > 0 && part(chars[start - 1])) start--
    var end = offset
    while (end < chars.length && part(chars[end])) end++
    return if (start < end) TextRange(start, end) else null
  }
}
