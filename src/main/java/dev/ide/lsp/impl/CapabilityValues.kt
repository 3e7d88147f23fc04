package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** Every value of the enums that the client capabilities declare whole. */
object CapabilityValues {
  @JvmField
  val symbolKinds = SymbolKind.entries.toList()

  @JvmField
  val symbolTags = SymbolTag.entries.toList()

  @JvmField
  val completionItemKinds = CompletionItemKind.entries.toList()

  @JvmField
  val diagnosticTags = DiagnosticTag.entries.toList()
}
