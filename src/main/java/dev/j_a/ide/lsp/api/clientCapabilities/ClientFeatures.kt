/*
 * Names client capabilities as ClientFeature values, each pairing a dotted label with a predicate
 * over lsp4j's ClientCapabilities. The `in` operator just runs that predicate, so callers can
 * write `feature in capabilities`. A null section anywhere along the path counts as undeclared.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may declare in its capabilities. */
class ClientFeature(private val name: String, val isDeclared: (ClientCapabilities) -> Boolean) {
  override fun toString() = name
}

operator fun ClientCapabilities.contains(feature: ClientFeature) = feature.isDeclared(this)

object ClientFeatures {
  object Workspace {
    val didChangeConfiguration = ClientFeature("workspace.didChangeConfiguration") { it.workspace?.didChangeConfiguration != null }
  }

  object Window {
    /**
     * Only an explicit true counts here: a null or false workDoneProgress means the feature is not
     * declared.
     */
    val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
  }

  object TextDocument {
    val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
    val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
  }
}
