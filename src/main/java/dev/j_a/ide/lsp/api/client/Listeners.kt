package dev.j_a.ide.lsp.api.client

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Gets the diagnostics that the servers publish. */
interface LanguageServerPushDiagnosticsListener {
  fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

  /** Called after [receivedPushDiagnostics] and the editors' refresh, even when those failed. */
  fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

  companion object {
    val TOPIC = Topic("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
  }
}

/** Told when what the editors show of a server must be fetched again: of one document ([uri]) or all. */
interface LanguageServerRefreshListener {
  enum class EditorRefreshReason { TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics }

  fun refresh(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?)

  companion object {
    val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)

    fun publishRefresh(project: Project, configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
      project.messageBus.syncPublisher(TOPIC).refresh(configuration, reason, uri)
    }
  }
}
