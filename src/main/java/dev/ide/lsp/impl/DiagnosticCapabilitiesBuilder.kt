package dev.ide.lsp.impl

import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** lsp4j's [DiagnosticCapabilities] with the properties that lsp4j 0.24 lacks, serialised with it. */
class DiagnosticCapabilitiesBuilder : DiagnosticCapabilities() {
  var relatedInformation: Boolean? = null
  var codeDescriptionSupport: Boolean? = null
  var dataSupport: Boolean? = null
  var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
}
