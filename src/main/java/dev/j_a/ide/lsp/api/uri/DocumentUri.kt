package dev.j_a.ide.lsp.api.uri

import org.eclipse.lsp4j.TextDocumentIdentifier

/** A document's uri in the IDE's form ([clientUri], the file's url) and in the server's ([serverUri], a URI). */
data class DocumentUri(val clientUri: String, val serverUri: String) {
  override fun toString() = serverUri
}

object DocumentUris {
  @JvmStatic
  fun asIdentifier(uri: DocumentUri) = TextDocumentIdentifier(uri.serverUri)
}
