package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerDocumentUriProvider
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/** A running language server, as the IDE's features use it. */
class LanguageServerConfiguration<T : LanguageServer>(
  val project: Project,
  val descriptor: LanguageServerDescriptor<T>,
  val serverInfo: ServerInfo?,
  /** The encoding of positions that the server chose. */
  val positionEncoding: PositionEncoding,
  private val server: T,
  private val clientCapabilities: ClientCapabilities,
  private val capabilitiesStore: ServerCapabilitiesStore,
  private val uriProvider: ServerDocumentUriProvider
) {
  val id: String
    get() = descriptor.id

  val logger: Logger
    get() = descriptor.serverSupport.logger

  /** Disposed when the server stops. */
  val disposable: Disposable = Disposer.newDisposable()

  /**
   * Whether the server supports [serverFeature] (for [file], when given: a file of the descriptor, matched against
   * the registrations' document selectors) and the client declares [clientFeature].
   */
  fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
    (clientFeature == null || clientFeature in clientCapabilities) &&
      (file == null || descriptor.isSupported(file)) &&
      capabilitiesStore.isSupported(file, file?.let(descriptor::getLanguageId), serverFeature)

  /** Sends a notification or a request whose answer nobody awaits. */
  fun sendRequest(request: (T) -> Any?) {
    request(server)
  }

  /** Sends a request and awaits its answer. */
  suspend fun <R> sendRequestAsync(request: (T) -> CompletableFuture<R>): R? = request(server).await()

  fun uriFromClient(file: VirtualFile): DocumentUri = uriProvider.uriFromClient(file)

  fun uriFromServer(uri: String): DocumentUri = uriProvider.uriFromServer(uri)
}
