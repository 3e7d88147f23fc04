package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

/**
 * What the IDE answers to a language server: the client side of LSP, with suspending requests.
 * `LanguageClientAdapter` turns it into lsp4j's `LanguageClient`.
 */
interface IdeLanguageClient {
  /** The tokens that the client gives to the work-done progress and partial results of its requests. */
  val workDoneSequence: IntWorkDoneSequence

  /** Whether the server was told that the document is open. */
  fun isManaged(uri: DocumentUri): Boolean

  fun manage(file: VirtualFile): Boolean

  fun unmanage(uri: DocumentUri): Boolean

  suspend fun registerCapability(params: RegistrationParams)

  suspend fun unregisterCapability(params: UnregistrationParams)

  suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse

  fun telemetryEvent(`object`: Any?)

  suspend fun publishDiagnostics(params: PublishDiagnosticsParams)

  suspend fun showMessage(params: MessageParams)

  suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?

  suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult

  suspend fun workspaceFolders(): List<WorkspaceFolder>

  /** `workspace/configuration`, named apart from the client's configuration of the server. */
  suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any>

  suspend fun createProgress(params: WorkDoneProgressCreateParams)

  fun notifyProgress(params: ProgressParams)

  suspend fun logMessage(params: MessageParams)

  fun logTrace(params: LogTraceParams)

  suspend fun refreshSemanticTokens()

  suspend fun refreshCodeLenses()

  suspend fun refreshInlayHints()

  suspend fun refreshInlineValues()

  suspend fun refreshDiagnostics()
}
