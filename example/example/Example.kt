// The example: plays the IDE (the host) and a plugin's author. It opens a project folder, registers a support
// for one language server, opens a file in an editor, runs the IDE's Rename at an offset, prints what the
// listeners receive and the file after the rename, and closes the project.
// Arguments: PROJECT_FOLDER FILE OFFSET LANGUAGE_ID SERVER_COMMAND... (the new name is read from standard input)
package example

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  // Destructuring needs at least four arguments; with fewer, componentN on the array throws before
  // anything opens.
  val (folder, path, offset, languageId) = args
  val project = ProjectManager.getInstance().loadAndOpenProject(folder)
  val file = LocalFileSystem.getInstance().findFileByPath(path) ?: error("No such file: $path")

  // connect() has no parent disposable, so both subscriptions last as long as the project's
  // message bus.
  project.messageBus.connect().subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
    override fun logMessage(params: MessageParams) = println("[server log, ${params.type}] ${params.message}")
  })
  project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
      println("[diagnostics] ${params.uri}: ${params.diagnostics.map { "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.message}" }}")
    }
  })

  val support = object : LanguageServerSupport {
    override val logger = Logger.getInstance("example")

    override fun createDescriptors(project: Project): List<LanguageServerDescriptor<*>> = listOf(
      object : LanguageServerDescriptor<LanguageServer>("example", project, this, LanguageServer::class.java) {
        // The server's command is every argument after the first four, so "p a.kt 10 kotlin srv
        // --stdio" runs ["srv", "--stdio"].
        override fun createCommandLine() = args.drop(4)

        // A file belongs to the server when its extension equals that of FILE.
        override fun isSupported(file: VirtualFile) = file.extension == path.substringAfterLast('.')

        override fun getLanguageId(file: VirtualFile) = languageId
      }
    )
  }
  // Blocks until the suspending registration returns, so the editor below is opened only after it.
  runBlocking {
    LanguageServerSupportRegistry.instance.registerAndPrepareIfNeeded(project, support, true)
  }

  // Opening the editor, moving the caret and renaming run on the IDE's event dispatch thread, as
  // its editor model requires.
  runBlocking(Dispatchers.EDT) {
    // first() throws when no editor opens for the file.
    val editor = FileEditorManager.getInstance(project).openFile(file, true).first()
    // toInt() throws NumberFormatException for a non-numeric OFFSET.
    editor.caretModel.moveToOffset(offset.toInt())
    // Rebuilds the map on each lookup, and any key other than project, editor and file yields
    // null.
    val dataContext = DataContext { id ->
      mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[id]
    }
    // Takes the first renamer of all registered factories, in their order; it is null when none
    // applies to the context.
    val renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(dataContext) }.firstOrNull()
    if (renamer == null) println("No rename for ${file.name}") else renamer.performRename()
    // Writes the edited documents to disk, so the contents read below show the rename.
    FileDocumentManager.getInstance().saveAllDocuments()
  }
  Thread.sleep(1000) // what the server publishes after the change
  // The bytes are decoded with the platform's default charset.
  println("--- ${file.path}\n" + String(file.contentsToByteArray()))
  // Closing disposes the project before exitProcess ends the JVM with status 0.
  ProjectManager.getInstance().closeAndDispose(project)
  exitProcess(0)
}
