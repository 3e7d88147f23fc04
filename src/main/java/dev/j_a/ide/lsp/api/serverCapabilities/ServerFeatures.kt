package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A feature of the server: declared in its static capabilities, or registered for [method]
 * with options that [isRegisteredWith] accepts.
 */
class ServerFeature(
  val method: String,
  val isDeclared: (ServerCapabilities) -> Boolean,
  val isRegisteredWith: (JsonObject) -> Boolean = { true }
) {
  override fun toString() = method
}

private fun Either<Boolean, *>?.isEnabled() = this != null && (isRight || left == true)

object ServerFeatures {
  object Workspace {
    /** No capability declares it: a server takes the notification without one, or registers for it. */
    val didChangeConfiguration = ServerFeature("workspace/didChangeConfiguration", { true })
  }

  object TextDocument {
    val rename = ServerFeature("textDocument/rename", { it.renameProvider.isEnabled() })
    val prepareRename = ServerFeature(
      "textDocument/rename",
      { it.renameProvider?.right?.prepareProvider == true }
    ) { it.get("prepareProvider")?.asBoolean == true }
    val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange", { it.linkedEditingRangeProvider.isEnabled() })
  }
}

/** The server's static capabilities and its dynamic registrations. */
interface ServerCapabilitiesStore {
  var serverCapabilities: ServerCapabilities?

  fun register(registration: Registration)

  fun unregister(unregistration: Unregistration)

  /** Whether [feature] is supported at all ([file] null), or for [file] in the language [languageId]. */
  fun isSupported(file: VirtualFile?, languageId: String?, feature: ServerFeature): Boolean
}
