/*
 * Bridges lsp4j's future-based LanguageClient to the suspending IdeLanguageClient. Requests become
 * CompletableFutures through scope.future. Notifications become launched coroutines whose Job is
 * dropped. Telemetry, progress and trace calls are forwarded directly on the calling thread, with
 * no coroutine at all.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** Told when the server cancels one of its requests (`$/cancelRequest`). */
fun interface CancellationListener {
  /**
   * The id is either a string or a number, the two forms a JSON-RPC id can take.
   */
  fun requestCancelled(id: Either<String, Int>)
}

/**
 * lsp4j's [LanguageClient] over an [IdeLanguageClient]: each message starts on the thread that reads it,
 * so they start in the order they came, and goes on in [scope] once it suspends.
 */
class LanguageClientAdapter(private val client: IdeLanguageClient, private val scope: CoroutineScope) : LanguageClient {
  /**
   * If block throws, the returned future completes exceptionally. Cancelling scope also cancels
   * any futures still pending.
   */
  private fun <T> request(block: suspend () -> T): CompletableFuture<T> = scope.future(start = CoroutineStart.UNDISPATCHED) { block() }

  /**
   * lsp4j types void results as CompletableFuture<Void?>, so the block's Unit is replaced by null.
   */
  private fun noResult(block: suspend () -> Unit): CompletableFuture<Void?> = request {
    block()
    null
  }

  /**
   * A notification has no reply, so a failure here goes to scope's exception handling instead of
   * back to the server.
   */
  private fun notification(block: suspend () -> Unit) {
    scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
  }

  override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }

  override fun registerCapability(params: RegistrationParams) = noResult { client.registerCapability(params) }

  override fun unregisterCapability(params: UnregistrationParams) = noResult { client.unregisterCapability(params) }

  /**
   * Runs synchronously and finishes before this method returns, as do notifyProgress and logTrace
   * below.
   */
  override fun telemetryEvent(`object`: Any?) = client.telemetryEvent(`object`)

  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = notification { client.publishDiagnostics(diagnostics) }

  override fun showMessage(messageParams: MessageParams) = notification { client.showMessage(messageParams) }

  override fun showMessageRequest(requestParams: ShowMessageRequestParams) = request { client.showMessageRequest(requestParams) }

  override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }

  override fun logMessage(message: MessageParams) = notification { client.logMessage(message) }

  override fun workspaceFolders() = request { client.workspaceFolders() }

  override fun configuration(configurationParams: ConfigurationParams) = request { client.workspaceConfiguration(configurationParams) }

  override fun createProgress(params: WorkDoneProgressCreateParams) = noResult { client.createProgress(params) }

  override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)

  override fun logTrace(params: LogTraceParams) = client.logTrace(params)

  override fun refreshSemanticTokens() = noResult { client.refreshSemanticTokens() }

  override fun refreshCodeLenses() = noResult { client.refreshCodeLenses() }

  override fun refreshInlayHints() = noResult { client.refreshInlayHints() }

  override fun refreshInlineValues() = noResult { client.refreshInlineValues() }

  override fun refreshDiagnostics() = noResult { client.refreshDiagnostics() }
}
