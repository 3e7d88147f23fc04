/*
 * Keeps one RunningServer per launched server, tying its connection, client and configuration
 * together in a copy-on-write list that listeners on other threads iterate. launch starts the
 * process, wires client and connection, completes the initialize handshake and builds the
 * configuration. Only then does it add the server and send didOpen for the files already open.
 * From then on the editor listener and a document listener pass opens, closes and edits to every
 * server, and each server keeps its own document versions. A server stops when its process exits
 * or when the manager is disposed; removing it from the list first makes the second of these do
 * nothing.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A server to launch: its descriptor. */
class ServerHandle<T : LanguageServer>(val descriptor: LanguageServerDescriptor<out T>)

/**
 * The project's running language servers: launches them, tells them of the documents that the editors open,
 * change and close, and shuts them down with the project.
 */
class ServerManager(private val project: Project) : LanguageServerManager, Disposable {
  private class RunningServer(
    val connection: LanguageServerConnection<*>,
    val client: LanguageClientImpl,
    val configuration: LanguageServerConfiguration<*>
  ) {
    private val versions = ConcurrentHashMap<String, Int>()

    /**
     * merge stores 1 for a new uri and adds 1 otherwise, so versions run 1, 2, 3 and are not reset
     * on close: a file opened, changed, closed and reopened is sent as version 3.
     */
    private fun nextVersion(uri: String) = versions.merge(uri, 1, Int::plus)!!

    fun open(file: VirtualFile) {
      // A file without a document, such as a binary one, or one the client refuses to manage, is
      // not opened in the server.
      if (!configuration.descriptor.isSupported(file)) return
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return
      if (!client.manage(file)) return
      val uri = configuration.uriFromClient(file)
      val item = TextDocumentItem(uri.serverUri, configuration.descriptor.getLanguageId(file), nextVersion(uri.clientUri), document.text)
      configuration.sendRequest { it.textDocumentService.didOpen(DidOpenTextDocumentParams(item)) }
    }

    fun changed(document: Document) {
      // The multicaster reports edits of every document in the IDE, and isManaged drops those this
      // server never opened; each change sends the whole text as one event.
      val uri = configuration.uriFromClient(FileDocumentManager.getInstance().getFile(document) ?: return)
      if (!client.isManaged(uri)) return
      val identifier = VersionedTextDocumentIdentifier(uri.serverUri, nextVersion(uri.clientUri))
      val change = DidChangeTextDocumentParams(identifier, listOf(TextDocumentContentChangeEvent(document.text)))
      configuration.sendRequest { it.textDocumentService.didChange(change) }
    }

    fun close(file: VirtualFile) {
      val uri = configuration.uriFromClient(file)
      // unmanage runs only for a managed uri, and didClose is sent only when it returns true.
      if (!client.isManaged(uri) || !client.unmanage(uri)) return
      configuration.sendRequest { it.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri.serverUri))) }
    }
  }

  /**
   * Copy-on-write, so forEach from the listeners iterates a snapshot while launch adds and stop
   * removes.
   */
  private val servers = CopyOnWriteArrayList<RunningServer>()

  init {
    // Connected with this as parent, so the subscription ends when the manager is disposed.
    project.messageBus.connect(this).subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) = servers.forEach { it.open(file) }

        override fun fileClosed(source: FileEditorManager, file: VirtualFile) = servers.forEach { it.close(file) }
      }
    )
  }

  override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean) =
    servers.map { it.configuration }.filter(predicate)

  suspend fun launchServers(servers: List<ServerHandle<LanguageServer>>) {
    // Sequential: each launch suspends until its server answers initialize, and an exception from
    // one leaves the rest unlaunched.
    servers.forEach { launch(it.descriptor) }
  }

  /**
   * Starts the server's process, connects it to a new client, initializes it and opens in it the files
   * already open in the editors.
   */
  private suspend fun <T : LanguageServer> launch(descriptor: LanguageServerDescriptor<T>) {
    // Runs in the project's base directory, and the server's stderr goes to the IDE's own.
    val process = ProcessBuilder(descriptor.createCommandLine())
      .directory(File(project.basePath))
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start()
    val clientCapabilities = LspClientCapabilities.buildClientCapabilities()
    val client = LanguageClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
    val connection = LanguageServerConnection(process, client, descriptor.serverInterface)
    val uriProvider = ServerDocumentUriProvider()
    // The client gets the connection before start() begins reading the server's messages.
    client.initialize(connection, Gson(), uriProvider)
    connection.start()

    val params = InitializeParams()
    params.processId = ProcessHandle.current().pid().toInt()
    params.capabilities = clientCapabilities
    params.clientInfo = ClientInfo("dev.j_a.ide.lsp")
    // Null when the base path is not found in the local file system.
    params.rootUri = LocalFileSystem.getInstance().findFileByPath(project.basePath)?.let { uriProvider.uriFromClient(it).serverUri }
    params.workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project)
      .map { WorkspaceFolder(uriProvider.uriFromClient(it).serverUri, it.name) }
    params.initializationOptions = descriptor.initializationOptions
    val result = connection.server.initialize(params).await()
    // Stored before the configuration is built, so capability queries can answer from the server's
    // declaration as soon as it exists.
    client.capabilitiesStore.serverCapabilities = result.capabilities

    val configuration = LanguageServerConfiguration(
      project,
      descriptor,
      result.serverInfo,
      PositionEncoding.of(result.capabilities.positionEncoding),
      connection.server,
      clientCapabilities,
      client.capabilitiesStore,
      uriProvider
    )
    client.configure(configuration)
    // initialized is sent only after the client holds its configuration.
    connection.server.initialized(InitializedParams())

    val server = RunningServer(connection, client, configuration)
    // Added before any file is opened. The document listener is removed when stop disposes the
    // configuration's disposable, and files opened later reach the server through fileOpened.
    servers.add(server)
    EditorFactory.getInstance().eventMulticaster.addDocumentListener({ server.changed(it.document) }, configuration.disposable)
    FileEditorManager.getInstance(project).openFiles.forEach(server::open)
    // The process also exits after a normal stop; stop then finds the server gone and returns.
    process.onExit().thenRun { stop(server) }
  }

  /**
   * first throws NoSuchElementException for a configuration that is not running, such as one whose
   * server stopped; configurations are compared by identity.
   */
  internal fun client(configuration: LanguageServerConfiguration<*>) = servers.first { it.configuration === configuration }.client

  internal fun connection(configuration: LanguageServerConfiguration<*>) = servers.first { it.configuration === configuration }.connection

  private fun stop(server: RunningServer) {
    // The removal is the guard that makes stop run once per server, whichever of process exit and
    // dispose comes first.
    if (!servers.remove(server)) return
    server.connection.stop()
    server.client.clearProgress()
    Disposer.dispose(server.configuration.disposable)
  }

  /** Shuts the servers down when the project closes. */
  override fun dispose() {
    servers.forEach(::stop)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = LanguageServerManager.getInstance(project) as ServerManager
  }
}
