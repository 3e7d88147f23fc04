/*
 * Bridges an LSP server's client-side callbacks into IDE actions: it registers dynamic
 * capabilities, applies workspace edits inside write commands, and shows messages and documents on
 * the EDT. It publishes diagnostics, log and refresh events on the project message bus, and tracks
 * work-done progress. Call initialize (server connection and capability store) and then configure
 * (server configuration) before most callbacks arrive; some handlers check these lateinit fields
 * and log or return early, while others use them directly. Progress notifications go to a
 * WorkDoneProgressTracker, and partial-result payloads are routed by token to a pending proxy held
 * by the server connection. Log texts come from a lazily filled string table in the companion.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.DefaultServerCapabilitiesStore
import dev.j_a.ide.lsp.WorkDoneProgressTracker
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.WorkspaceFolderProvider
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * Implementation of the ide language client, which is used to communicate between
 * the lsp language server and the ide client (the plugin), this class serves
 * as a bridge between the callbacks used by the lsp and the ide
 * listener-based approach
 */
open class LanguageClientImpl(
  private val project: Project,
  val descriptor: LanguageServerDescriptor<*>,
  override val workDoneSequence: IntWorkDoneSequence,
  private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {
  /**
   * Set by initialize. The progress cancel callback checks isInitialized before use, but
   * dispatchResponse reads it directly, so partial-result progress must not arrive before
   * initialize.
   */
  private lateinit var server: LanguageServerConnection<*>

  /**
   * Set by configure. applyEdit, publishDiagnostics and refreshEditors guard against it being
   * unset; manage, workspaceFolders and the cancel path assume it is set and would throw
   * UninitializedPropertyAccessException otherwise.
   */
  private lateinit var configuration: LanguageServerConfiguration<*>

  /**
   * Built in initialize from the Gson instance and URI provider; register and unregister calls
   * read it without a guard, so dynamic registration requires initialize to have run.
   */
  lateinit var capabilitiesStore: ServerCapabilitiesStore
    private set

  /**
   * Holds client-side URI strings, so lookups compare the exact clientUri text. The copy-on-write
   * set allows reads and writes from different threads without extra locking and ignores
   * duplicates, so a second manage of the same file returns false.
   */
  private val managedUris = CopyOnWriteArraySet<String>()

  /**
   * The lambda runs when the user cancels a tracked progress. Before initialize it only logs a
   * warning; afterwards it launches in the server's scope and asks the server, through the
   * configuration, to cancel that token.
   */
  private val progressTracker =
    WorkDoneProgressTracker(project) { token ->
      if (!::server.isInitialized) {
        LOG.warn(decodeString(21023, -32304) + token)
      } else {
        server.serverScope.launch {
          configuration.sendRequest { languageServer ->
            languageServer.cancelProgress(WorkDoneProgressCancelParams(token))
          }
        }
      }
    }

  /**
   * Only logs an error when the client did not advertise the feature; it does not throw, so the
   * caller carries on handling the request.
   */
  private fun requireFeature(feature: ClientFeature) {
    if (!this.clientCapabilities.contains(feature)) {
      LOG.error(
        decodeString(21002, -22599) + feature
      )
    }
  }

  /**
   * Must run before capability registration and before any partial-result dispatch, since both
   * read fields assigned here.
   */
  fun initialize(server: LanguageServerConnection<*>, gson: Gson, uriProvider: ServerDocumentUriProvider) {
    this.server = server
    this.capabilitiesStore = DefaultServerCapabilitiesStore(gson, uriProvider)
  }

  /**
   * The listener is bound to the configuration's disposable, so it is dropped together with it.
   * Calling configure again replaces the field and adds another listener.
   */
  fun configure(configuration: LanguageServerConfiguration<*>) {
    this.configuration = configuration

    descriptor.clientConfiguration.addConfigurationListener(
      this.configuration.disposable
    ) { settings ->
      if (!this.configuration.isSupported(
          null,
          ServerFeatures.Workspace.didChangeConfiguration,
          ClientFeatures.Workspace.didChangeConfiguration
        )
      ) {
        return@addConfigurationListener
      }
      configuration.logger.debug(decodeString(21017, -606))
      // The whole settings object from the listener is sent as one didChangeConfiguration
      // notification.
      this.configuration.sendRequest { languageServer ->
        languageServer.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings))
      }
    }
  }

  /**
   * CancellationException is rethrown so coroutine cancellation still propagates; any other
   * failure while clearing is logged as a warning and swallowed, so callers never see it.
   */
  fun clearProgress() {
    try {
      progressTracker.clear()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.getInstance(RunSafely.javaClass).warn(decodeString(21001, -4071), e)
    }
  }

  /**
   * Matches by the clientUri string only, the same key that manage stores and unmanage removes.
   */
  override fun isManaged(uri: DocumentUri): Boolean {
    return managedUris.contains(uri.clientUri)
  }

  override fun manage(file: VirtualFile): Boolean {
    // Converts the file through the configuration, so configure must already have run; returns
    // false when the file was already managed.
    return managedUris.add(configuration.uriFromClient(file).clientUri)
  }

  override fun unmanage(uri: DocumentUri): Boolean {
    // Removing an unknown URI is not an error: it logs a warning and returns false.
    val removed = managedUris.remove(uri.clientUri)
    if (!removed) {
      LOG.warn(decodeString(21011, 16695) + uri)
    }

    return removed
  }

  override fun requestCancelled(id: Either<String, Int>) {
    // The cancelled request id is handed to the progress tracker, which matches it against its own
    // tokens.
    LOG.debug(decodeString(21015, 12188) + id)
    progressTracker.cancel(id)
  }

  override suspend fun registerCapability(params: RegistrationParams) {
    // Registrations are applied one by one in the order the server sent them.
    for (reg in params.registrations) {
      capabilitiesStore.register(reg)
    }
  }

  override suspend fun unregisterCapability(params: UnregistrationParams) {
    for (reg in params.unregisterations) {
      capabilitiesStore.unregister(reg)
    }
  }

  override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
    // An edit before configure cannot be applied, because the applier needs the configuration; the
    // server gets a not-applied response instead.
    if (!::configuration.isInitialized) {
      LOG.error(decodeString(21009, -20480))
      return ApplyWorkspaceEditResponse(false)
    }

    var failureReason: String? = null
    try {
      // Runs as one undoable write command named by the server's label, or by a bundle default
      // when the server gave none.
      writeCommandAction(project, params.label ?: LanguageServerMessageBundle.i18n(decodeString(21018, -3588))) {
        workspaceEdit(this, params)
      }
    } catch (e: WorkspaceEditException) {
      WorkspaceEditApplier.reportFailure(null, e)
      failureReason = e.message
    }
    // Committing on the EDT after the write, even when it failed, brings PSI back in line with the
    // edited documents before the response goes out.
    withContext(Dispatchers.EDT) {
      PsiDocumentManager.getInstance(project).commitAllDocuments()
    }
    // applied is true exactly when no failure reason was recorded, and the same reason is copied
    // into the response.
    return ApplyWorkspaceEditResponse(failureReason == null).also { it.failureReason = failureReason }
  }

  override fun telemetryEvent(`object`: Any?) {
  }

  /**
   * Without a configuration the URI cannot be converted, so diagnostics are logged as an error and
   * dropped.
   */
  override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
    if (!::configuration.isInitialized) {
      LOG.error(decodeString(21020, 541))
      return
    }
    val publisher: LanguageServerPushDiagnosticsListener =
      project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
    // afterReceivedPushDiagnostics runs in finally, so listeners always get the closing call, even
    // when receiving or the editor refresh throws.
    try {
      publisher.receivedPushDiagnostics(configuration, params)
      // Only the editors for the converted document URI are refreshed, not the whole project.
      refreshEditors(
        EditorRefreshReason.TextDocumentPushDiagnostics,
        configuration.uriFromServer(params.uri)
      )
    } finally {
      publisher.afterReceivedPushDiagnostics(configuration, params)
    }
  }

  override suspend fun showMessage(params: MessageParams) {
    val type: MessageType = params.type
    val message = params.message
    descriptor.serverSupport.logger.debug(
      decodeString(21010, -15422) + type + decodeString(21000, 24196) + message,
    )

    // The window UI customization decides per message how it is shown; Suppressed returns before
    // any dialog, though the message has already been logged at debug level.
    val display =
      descriptor.clientCustomization
        .windowUserInterfaceSupport
        .getMessageType(params)
    if (display == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
    // The server's reported name is used as the dialog title when known; otherwise a bundle text
    // is used.
    val serverName = if (::configuration.isInitialized) configuration.serverInfo?.name else null
    val title = serverName ?: LanguageServerMessageBundle.i18n(decodeString(21022, 15994))

    withContext(Dispatchers.EDT) { // display the message
      Messages.showMessageDialog(project, message, title, messageIcon(type))
    }
  }

  override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
    // In unit test mode no modal dialog is opened and the request resolves to null, as if the user
    // chose nothing.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return null
    }
    val serverName = if (::configuration.isInitialized) configuration.serverInfo?.name else null
    val title = serverName ?: LanguageServerMessageBundle.i18n(decodeString(21021, 16396))

    return withContext(Dispatchers.EDT) {
      // A null action list is treated as empty, which gives a plain message dialog and a null
      // result.
      val actions = params.actions.orEmpty()
      if (actions.isEmpty()) {
        Messages.showMessageDialog(project, params.message, title, messageIcon(params.type))
        null
      } else {
        // Each action title becomes a button, and 0 makes the first one the default.
        val choice = Messages.showDialog(
          project,
          params.message,
          title,
          actions.map { it.title }.toTypedArray(),
          0,
          messageIcon(params.type)
        )
        // The returned index selects the action, so picking the second of [Yes, No] returns No; an
        // index outside the list, such as -1, yields null.
        actions.getOrNull(choice)
      }
    }
  }

  override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
    return withContext(Dispatchers.EDT) {
      // The LSP URI is resolved as a VFS URL; an unknown file reports success = false without
      // opening anything.
      val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
      if (file == null) {
        ShowDocumentResult(false)
      } else {
        // A missing takeFocus counts as false, so the editor opens without taking focus.
        FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
        ShowDocumentResult(true)
      }
    }
  }

  /**
   * Each folder from the descriptor's provider is converted with the current configuration;
   * conversions that return null are skipped, so the list may be empty.
   */
  override suspend fun workspaceFolders(): List<WorkspaceFolder> {
    val finder: WorkspaceFolderProvider = descriptor.workspaceFolders
    val workspaceFolders = finder.findWorkspaceFolders(project)

    val folders: MutableList<WorkspaceFolder> = ArrayList<WorkspaceFolder>()
    for (folder in workspaceFolders) {
      val workspaceFolder: WorkspaceFolder? = createWorkspaceFolder(folder, configuration)
      if (workspaceFolder != null) folders.add(workspaceFolder)
    }
    return folders
  }

  override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any> {
    val clientConfiguration: ClientConfiguration = descriptor.clientConfiguration

    // The result has one value per requested item, in the same order, as the server matches
    // answers to items by position.
    return params.items.map { clientConfiguration.getConfigurationValue(it) }
  }

  override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
    // Logs if the client never advertised workDoneProgress create, then registers the token
    // anyway.
    requireFeature(ClientFeatures.Window.workDoneProgressCreate)
    progressTracker.create(params.token)
  }

  override fun notifyProgress(params: ProgressParams) {
    // A Left value is a work-done notification (begin, report or end) that drives the progress
    // tracker; a Right value is a partial result for a pending request.
    if (params.value.isLeft) {
      requireFeature(ClientFeatures.Window.workDoneProgressCreate)
      // A progress notification without a token cannot be matched and is rejected with
      // IllegalArgumentException.
      val token: Either<String, Int> = params.token
        ?: throw IllegalArgumentException(decodeString(21013, -6469))
      val notification = params.value.left
      // Left values that are none of begin, report or end are ignored.
      if (notification is WorkDoneProgressBegin) {
        progressTracker.begin(
          token,
          notification.title,
          notification.message,
          notification.cancellable == true,
          notification.percentage
        )
      } else if (notification is WorkDoneProgressReport) {
        progressTracker.report(
          token,
          notification.message,
          notification.cancellable == true,
          notification.percentage
        )
      } else if (notification is WorkDoneProgressEnd) {
        progressTracker.end(token, notification.message)
      }
    } else if (params.value.isRight) {
      val token: Either<String, Int> = params.token
        ?: throw IllegalArgumentException(decodeString(21007, -7824))

      dispatchResponse(token, params.value.right)
    }
  }

  override suspend fun logMessage(params: MessageParams) {
    // Returns early for a disposed project, before its message bus is touched.
    if (project.isDisposed) {
      return
    }

    // syncPublisher delivers the message to subscribers before this method returns.
    val publisher: LanguageServerLogMessageListener =
      project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC)

    publisher.logMessage(params)
  }

  override fun logTrace(params: LogTraceParams) {
    // The same disposal check and publisher as logMessage, but for trace output.
    if (project.isDisposed) {
      return
    }
    val publisher: LanguageServerLogMessageListener =
      project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC)

    publisher.logTraceMessage(params)
  }

  override suspend fun refreshSemanticTokens() {
    // Workspace-wide refresh: no URI is passed, unlike the push-diagnostics path.
    refreshEditors(EditorRefreshReason.SemanticTokens)
  }

  override suspend fun refreshCodeLenses() {
    refreshEditors(EditorRefreshReason.CodeLenses)
  }

  override suspend fun refreshInlayHints() {
    refreshEditors(EditorRefreshReason.InlayHints)
  }

  override suspend fun refreshInlineValues() {
    // The inline values request maps to the InlayValues refresh reason.
    refreshEditors(EditorRefreshReason.InlayValues)
  }

  override suspend fun refreshDiagnostics() {
    refreshEditors(EditorRefreshReason.WorkspaceDiagnostics)
  }

  private fun refreshEditors(reason: EditorRefreshReason, uri: DocumentUri? = null) {
    // The assert only fires when JVM assertions are enabled; otherwise the configuration access
    // below throws if configure has not run.
    assert(::configuration.isInitialized) { decodeString(21003, 30444) }
    if (project.isDisposed) {
      return
    }
    // A null uri is passed through unchanged, which is how the workspace-wide refresh requests
    // call this.
    LanguageServerRefreshListener.publishRefresh(this.project, this.configuration, reason, uri)
  }

  private fun dispatchResponse(id: Either<String, Int>, response: Any?) {
    // Looks up the pending request proxy by progress token in the connection's table.
    val proxy = server.get().get(id)

    if (proxy == null) {
      // Tokens with no pending request are dropped; the isDebugEnabled check only avoids building
      // the log text, since both branches return.
      if (!LOG.isDebugEnabled) {
        return
      }
      LOG.debug(decodeString(21008, -21947) + id)
      return
    }

    // A null payload and an empty JsonArray both finish the request with an empty result.
    if (response == null) {
      LOG.debug(decodeString(21004, -894) + id)
      proxy.scope.launch { proxy.completeEmpty() }
      return
    }

    if (response is JsonArray && response.isEmpty) {
      LOG.debug(decodeString(21004, -894) + id)
      proxy.scope.launch { proxy.completeEmpty() }
      return
    }

    // Only JsonArray payloads are expected here. With assertions off, any other type fails at the
    // cast below with ClassCastException.
    assert(response is JsonArray) { decodeString(21019, 20294) }

    val json = response as JsonArray
    // Completion is launched in the proxy's own scope, so this non-suspending callback returns
    // without waiting for it.
    proxy
      .scope
      .launch {
        proxy.complete(json, this@LanguageClientImpl)
      }
  }

  private fun workspaceEdit(client: LanguageClientImpl, params: ApplyWorkspaceEditParams) {
    // Reads the configuration of the given client, which applyEdit has already checked is
    // initialized.
    WorkspaceEditApplier.applyEdit(client.configuration, params.edit)
  }

  companion object {
    /**
     * Built once when the companion is first used; decodedStrings is a same-sized cache filled on
     * demand.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(23)

    /**
     * Declared after both tables, because initializers run in order and the logger name itself
     * comes from decodeString.
     */
    private val LOG: Logger = Logger.getInstance(decodeString(21014, 12682))

    private fun messageIcon(type: MessageType): Icon {
      // Error and Warning get their own icons; every other type, including Info and Log, gets the
      // information icon.
      return when (type) {
        MessageType.Error -> Messages.getErrorIcon()
        MessageType.Warning -> Messages.getWarningIcon()
        else -> Messages.getInformationIcon()
      }
    }

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(23)
      // The first packed source fills slots from 0, and its returned count is where the second one
      // starts writing.
      val count = unpack(strings, 0, "\u00dc\u0088|\u0093\u0005\u00ee\u00fc\u0001Bf\u008e\u008d\u00a7\u00fb\u00ae\u0011\u00e4[^N\u00de\u008cLrC%\u00abi=2\u0083(\u00c1\u00b0\u001cD\u0013\u00f9j\u0093+?A\u009e\u00b3\\v\u00f2\u0087\u00e1\rRz+\u00ed\r\u00a5/\u0089gk\u001df\u00bfEj\u000ejb~zO", '\u001f'.code, 54)
      unpack(strings, count, "3J\u0017_Z|\u00163J\u0017_Z|\u00163J\u0017_Z|\u00163J\u0017(+\u00c3\u00cbK\u0083\u00f0\u0086\u00a9,\u0087\u00f0)N\u0086\u0081\u00cd\u00e1\u0007\u00a1\\m\u00b8-\u00a40\u008e\u00df\u00cci\u00dc0\u00cf\u00fb\u00d7St\"SOp\u001cV\u00ee\u00bciq\u00d8G\u00070\u00b5\u00d39<8TV\u00fd\u00e75\u009f\u0009\u00ef\u0084\u00b9\u008c\u0089\u00a6{)\u00a9\u00a2k;\u001c\u0017\u00e9\u008f\u00f7\u00e1?G\u0099\u00d1\u00c1\u00fa|\u00a7*\u00c12\u00db\rX\u00de~\u00a54F\u00e5\u00d8\u00b3}x!\u00cb\u00ca\u00cf}\u00ee\u008d:f\u001f\u001c\u00ce\u008e\u00c7IE\nr;\u00ae\u008et|\u00b9Y\u00c6Z\u00982A\u00f9\u00f0}\u00c7:l;+F\u001c\u00e4!\u0005\u008f\u00e5\u00a2i\u0005\u00d6\u00bf#\u00c6d\u00fc\u00f4\u00a4\u00de\u008ay|\u00f4U\u00ec\u0011\u00e8K\u001c\u00dd\u00e5\u00cd\u0008_\u00f4\u0082\u0082\u0088\u0005\u00c4/\u00de\u00fa\u0008\u000ev\u00ecD\u00fe'\u00c3A<49\u00b1m\u001a\u0018Nm\u00ed\u00e1\u00d8\u00c1\u0084\u0097?\u00a9\u0086\u0088\u00b6d\u00b9\u00ca\u00f0\u00a3\u00e4\u00bdu\u00ea\u00dd\u00f0\u00d5\u001a\u00f4\u00b0\u00c8\u007fKN\u0012@\u00c1|\u00e3U\u000e\u000c\u00beV\u008c\u00c3\u00e4\u00c9e\u00c9\u0084/\u00fd\u001d\$\"\u00df\u001a\u00976\u00e1*]\u00dez(\u00ec[\u0007\u00e3\u0091*m\u00fd\u00f3'\u00f6\u00de\u008f\u00f8\u00fc\u009c\u0001\u007f\u0082^\u0085jH\u00f0\u00d48G\u00b6\u00de\u00a1\u00a4]=\u0082\u008f\u0086\u00c3\u00a0\u00c7]\u00a8#\u00ad\u00a5)\u00cdO\u00ac5\u0085\u00b2\u00c1\u0001K\u00cc\u008e|\u00f2\u00f3\u00de\u00eeE\u00960\u00a8\u00fc\u00c7{5\u00d5\u0017\u0000G5\u009fF\u00b6\u00db%%\u00fa\u0018\$\u001f\u00ca8Y\u00d0\u00e5@\u00a9\u00cei\u00df\u008c\u00d7SH^\\\u0005\u00165\u00bc\u00b8A\u0004\n\u0098\u0096c\u00a4\u00e8G>2O\u0083q\u0013\u00ba|\u00eb?\u008b\u009b\u0001\u00c3\u00a5h\u00b0|D\u00e6\u0086t\u00947x\u00013\"\u0014\u0080\u00b4g\u00ba\u0091\u00c9\u0080\u00dej\u00fc+\u0091\u00eb\u00f6\u0093hV\u0000\u00bf\u0098.?\u00a9i\u00f3\u00c90\u0009?\u0093\u00e8\u00a5j+\u00e8\u00a8\u00a6\u000f\u00ceC\u008f\u00c5\u00b4>\$\u00eb\u00bf\u00ea\u00ee\u00c8\u0009\u0018&\u00f5h\u00c1\u00c5-mB\u0010\u0003w\u00eb\u00b2\u008d\u00f5\u0086wK\u00af[\u00d6cM\u0007\u00812\u000e\u00dc\u00bc\u0099\u008c\u00a4\u00b5\u00bc\u00d9/\u00ffn/Wp\u0092\u00f6%d\u00fa\u0011\u00cd\u00fa\u00a7\u00ddy\u00e8el\u0006??32~C6+\u0010q\u0088\u00d1\u0087\u00eeL\u00a9\u00d4D\u000e\u00d5\u000b\u0014G\u00bf7tC'&\u00cc\u008c\u00ee\"g\u0010\u00f2\u00bdO-\u00d5\r\u00f1\u0082A(]P\$g69\u001d\u00d1jl\u0006\u00f2\u00b9\u00ed\u0091>\u0017\u009c\u00eb\u00e3\u0002\u00d9\u00013\u001e\u0081F\u00e1oYi\u00d6tI6\u00f8Jq3\u00db\u00eb\u00cf\u000e\u00e5Ky\u00ab\u00d4\u0017\u0000\u00ebT9YO\u001f\u001a\u00b1'\u001c\u00d3F\u0089\u00b9=\u00f7lU\u00ba\u0012\u00f0\u0003\u00a8BT\u00f8\u009e\u00b7\u0098\u00d7/\u0082\u00b1\u0014\u00e5\u00ea\u00ac", '\u0018'.code, 33)
      return strings
    }

    // Splits the packed source into length-prefixed chunks and unscrambles each chunk into the table
    private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      // offset starts at -1, so the first increment in the loop lands on 0, where the first chunk
      // begins.
      var count = start
      var length = firstLength
      var offset = -1
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          // Each char is XORed with the call's key combined with a seven-step cycle from
          // scrambleKey; the cycle restarts every seven chars within a chunk.
          chars[index] = (chars[index].code xor (key xor scrambleKey(index % 7))).toChar()
        }
        // Entries are interned, so equal texts share one String instance.
        target[count++] = String(chars).intern()
        // After a chunk, offset points at the char holding the next chunk's length. With
        // firstLength 31, the first chunk spans 0 until 31, index 31 gives the next length, and
        // that chunk starts at 32.
        offset += length
        // Reaching the end of the source ends the run and returns the next free slot index for
        // chaining.
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
      }
    }

    /**
     * Called only with index % 7, so positions 0 to 5 hit explicit cases and 6 takes the else
     * branch.
     */
    private fun scrambleKey(position: Int): Int {
      return when (position) {
        0 -> 63
        1 -> 70
        2 -> 27
        3 -> 83
        4 -> 86
        5 -> 112
        else -> 26
      }
    }

    private fun decodeString(id: Int, seed: Int): String {
      // The id is XORed with a fixed mask and cut to 16 bits to get the slot; an id that maps
      // outside the 23 slots throws ArrayIndexOutOfBoundsException.
      val index = (id xor 0x521a) and 0xffff

      // Each slot is decoded on first use and served from the cache afterwards.
      if (decodedStrings[index] == null) {
        val charArray =
          encodedStrings[index]!!.toCharArray()
        // The first char's low byte selects a table value, which is subtracted from both
        // seed-derived starting keys.
        val decodeKey = decodeKey(charArray[0].code and 0xff)
        // The low byte of seed starts the even-position key; a negative difference wraps into
        // 0..255, so 5 minus 10 gives 251.
        var evenKey = (seed and 0xff) - decodeKey
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of seed, taken after masking to 16 bits so a negative seed's sign bits
        // drop out, starts the odd-position key.
        var oddKey = ((seed and 0xffff) ushr 8) - decodeKey
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in charArray.indices) {
          val c = charArray[position]
          // Even and odd positions use separate running keys.
          if (position % 2 == 0) {
            charArray[position] = (c.code xor evenKey).toChar()
            // Each key rotates right by three bits within a byte, then mixes in the char just
            // decoded; a key of 1 becomes 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[position].code) and 0xff
          } else {
            charArray[position] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[position].code) and 0xff
          }
        }
        // The decoded text is interned and stored, so later calls with the same id return the same
        // instance.
        decodedStrings[index] = String(charArray).intern()
      }
      return decodedStrings[index]!!
    }

    private fun decodeKey(b: Int): Int {
      // A fixed byte-to-byte lookup; the caller masks its input to 0..255, so the else branch
      // covers only 255.
      return when (b) {
        0 -> 201
        1 -> 104
        2 -> 22
        3 -> 52
        4 -> 65
        5 -> 169
        6 -> 119
        7 -> 217
        8 -> 18
        9 -> 121
        10 -> 94
        11 -> 150
        12 -> 102
        13 -> 200
        14 -> 132
        15 -> 183
        16 -> 151
        17 -> 19
        18 -> 84
        19 -> 144
        20 -> 142
        21 -> 226
        22 -> 160
        23 -> 190
        24 -> 175
        25 -> 138
        26 -> 42
        27 -> 228
        28 -> 80
        29 -> 203
        30 -> 254
        31 -> 113
        32 -> 170
        33 -> 115
        34 -> 205
        35 -> 12
        36 -> 26
        37 -> 176
        38 -> 0
        39 -> 157
        40 -> 88
        41 -> 2
        42 -> 234
        43 -> 28
        44 -> 11
        45 -> 27
        46 -> 185
        47 -> 149
        48 -> 136
        49 -> 14
        50 -> 29
        51 -> 250
        52 -> 69
        53 -> 60
        54 -> 246
        55 -> 23
        56 -> 209
        57 -> 33
        58 -> 195
        59 -> 67
        60 -> 211
        61 -> 214
        62 -> 130
        63 -> 112
        64 -> 47
        65 -> 45
        66 -> 147
        67 -> 36
        68 -> 123
        69 -> 143
        70 -> 164
        71 -> 48
        72 -> 86
        73 -> 153
        74 -> 202
        75 -> 30
        76 -> 145
        77 -> 95
        78 -> 191
        79 -> 193
        80 -> 168
        81 -> 165
        82 -> 111
        83 -> 44
        84 -> 229
        85 -> 252
        86 -> 17
        87 -> 79
        88 -> 219
        89 -> 242
        90 -> 221
        91 -> 61
        92 -> 89
        93 -> 235
        94 -> 197
        95 -> 100
        96 -> 1
        97 -> 158
        98 -> 105
        99 -> 173
        100 -> 177
        101 -> 240
        102 -> 222
        103 -> 134
        104 -> 220
        105 -> 92
        106 -> 152
        107 -> 73
        108 -> 207
        109 -> 186
        110 -> 159
        111 -> 187
        112 -> 128
        113 -> 43
        114 -> 109
        115 -> 188
        116 -> 64
        117 -> 212
        118 -> 39
        119 -> 51
        120 -> 245
        121 -> 218
        122 -> 9
        123 -> 122
        124 -> 72
        125 -> 76
        126 -> 135
        127 -> 120
        128 -> 25
        129 -> 255
        130 -> 55
        131 -> 141
        132 -> 129
        133 -> 24
        134 -> 126
        135 -> 50
        136 -> 37
        137 -> 225
        138 -> 163
        139 -> 66
        140 -> 230
        141 -> 227
        142 -> 241
        143 -> 63
        144 -> 46
        145 -> 40
        146 -> 56
        147 -> 224
        148 -> 156
        149 -> 148
        150 -> 96
        151 -> 99
        152 -> 251
        153 -> 237
        154 -> 233
        155 -> 75
        156 -> 172
        157 -> 106
        158 -> 118
        159 -> 161
        160 -> 59
        161 -> 21
        162 -> 54
        163 -> 107
        164 -> 181
        165 -> 53
        166 -> 74
        167 -> 247
        168 -> 133
        169 -> 98
        170 -> 124
        171 -> 16
        172 -> 38
        173 -> 97
        174 -> 253
        175 -> 62
        176 -> 10
        177 -> 81
        178 -> 155
        179 -> 131
        180 -> 154
        181 -> 32
        182 -> 83
        183 -> 215
        184 -> 223
        185 -> 8
        186 -> 184
        187 -> 57
        188 -> 70
        189 -> 206
        190 -> 77
        191 -> 49
        192 -> 244
        193 -> 127
        194 -> 103
        195 -> 93
        196 -> 91
        197 -> 238
        198 -> 78
        199 -> 162
        200 -> 174
        201 -> 189
        202 -> 15
        203 -> 198
        204 -> 87
        205 -> 208
        206 -> 7
        207 -> 114
        208 -> 192
        209 -> 125
        210 -> 179
        211 -> 101
        212 -> 85
        213 -> 90
        214 -> 110
        215 -> 166
        216 -> 231
        217 -> 204
        218 -> 6
        219 -> 116
        220 -> 210
        221 -> 167
        222 -> 171
        223 -> 182
        224 -> 213
        225 -> 236
        226 -> 13
        227 -> 239
        228 -> 108
        229 -> 68
        230 -> 139
        231 -> 58
        232 -> 71
        233 -> 5
        234 -> 137
        235 -> 31
        236 -> 216
        237 -> 41
        238 -> 146
        239 -> 243
        240 -> 140
        241 -> 196
        242 -> 34
        243 -> 117
        244 -> 82
        245 -> 35
        246 -> 4
        247 -> 199
        248 -> 232
        249 -> 194
        250 -> 248
        251 -> 178
        252 -> 3
        253 -> 20
        254 -> 249
        else -> 180
      }
    }
  }
}
