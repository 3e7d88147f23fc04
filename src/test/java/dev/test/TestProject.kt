/*
 * Sets up a real project folder in a temporary directory: it writes the files, opens the project
 * and registers a LanguageServerSupport. That support's single TestDescriptor launches TestServer
 * as a child JVM on the same class path, and init blocks until registration and preparation
 * finish. Tests reach the server through workspace/executeCommand. The command `received` lists
 * the messages the server got, while `request` and `notify` make the server call the client and
 * report the answer back. The top-level helpers run code on the Swing event thread, poll a
 * condition, and capture standard output while feeding standard input.
 */
package dev.test

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * A project folder with [files], its support registered and its [TestServer] launched, the way a plugin does:
 * the descriptor serves `.txt` files in the language `plain`.
 */
class TestProject(files: Map<String, String>, private val options: String = "{}", customize: (TestDescriptor) -> Unit = {}) : AutoCloseable {
  val dir: Path = Files.createTempDirectory("project")
  val project: Project
  // Set inside createDescriptors, so it is usable only once registration in init has asked the
  // support for its descriptors.
  lateinit var descriptor: TestDescriptor

  // An inner class, because it passes the enclosing project and options to its superclass.
  inner class TestDescriptor(support: LanguageServerSupport) :
    LanguageServerDescriptor<LanguageServer>("test", project, support, LanguageServer::class.java) {
    /**
     * Starts as the inherited customization. A test may replace it, and the override below returns
     * the replacement.
     */
    var customization = super.clientCustomization
    override val clientCustomization get() = customization
    /**
     * The options string is parsed as JSON when the descriptor is built; invalid JSON throws
     * there.
     */
    override val initializationOptions = JsonParser.parseString(options)
    /**
     * Runs the current JVM's java binary with the test class path. TestServerKt is the class that
     * holds the top-level main of TestServer.kt.
     */
    override fun createCommandLine() = listOf(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "dev.test.TestServerKt"
    )
    override fun isSupported(file: VirtualFile) = file.extension == "txt"
    /**
     * The language id "plain" is what the document selectors in WorkspaceTest match against.
     */
    override fun getLanguageId(file: VirtualFile) = "plain"
  }

  init {
    // Parent directories are created first, so names such as "dir/c.txt" work.
    files.forEach { (name, text) -> Files.writeString(dir.resolve(name).also { Files.createDirectories(it.parent) }, text) }
    // `project` must be assigned before a TestDescriptor is built, since the descriptor hands it
    // to its superclass.
    project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    val support = object : LanguageServerSupport {
      override val logger = Logger.getInstance("test")
      override fun createDescriptors(project: Project) = listOf(TestDescriptor(this).also { descriptor = it; customize(it) })
    }
    // runBlocking waits until the support is registered and prepared, so the server has been
    // initialized when the constructor returns.
    runBlocking { LanguageServerSupportRegistry.instance.registerAndPrepareIfNeeded(project, support, true) }
  }

  // Looked up anew on every access; single() fails if there is no configuration or more than one.
  val configuration: LanguageServerConfiguration<*>
    get() = LanguageServerManager.getInstance(project).findServerConfigurations { true }.single()

  fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!

  // Reads the file on disk, not the editor's document, so changes that have not been saved are not
  // seen.
  fun text(name: String): String = Files.readString(dir.resolve(name))

  /** Runs a command of the test server: `received`, `notify METHOD PARAMS`, `request METHOD PARAMS`. */
  fun command(name: String, vararg args: Any?): JsonElement = Gson().toJsonTree(runBlocking {
    // String arguments that start with "{" are parsed into JSON objects; all other arguments are
    // sent unchanged. The server's answer is then turned into a JsonElement.
    configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(name, args.map { a -> if (a is String && a.startsWith("{")) JsonParser.parseString(a) else a })) }
  })

  // The server sends `method` to the client and returns the client's answer.
  fun request(method: String, params: String = "{}") = command("request", method, params)

  fun notify(method: String, params: String) {
    // The result of a notify carries nothing, so it is dropped.
    command("notify", method, params)
  }

  /** The params of each message of [method] that the server received. */
  fun received(method: String): List<JsonObject> = command("received").asJsonArray
    .map { it.asJsonObject }.filter { it["method"].asString == method }.map { it["params"]?.takeIf { p -> p.isJsonObject }?.asJsonObject ?: JsonObject() }

  override fun close() {
    // Closing and disposing the project also stops its server, as StartTest checks.
    ProjectManager.getInstance().closeAndDispose(project)
  }
}

/**
 * Runs the block on the Swing event thread and blocks the calling thread until it finishes.
 */
fun <T> onEdt(block: suspend () -> T): T = runBlocking(Dispatchers.EDT) { block() }

/** Waits (a few seconds at most) until [condition] holds. */
fun waitFor(condition: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!condition()) delay(20) } }

/** What [block] prints, while it reads [input] as its standard input. */
fun console(input: String = "", block: () -> Unit): String {
  val out = System.out
  val inp = System.`in`
  val buffer = ByteArrayOutputStream()
  // Autoflush makes each print land in the buffer at once.
  System.setOut(PrintStream(buffer, true))
  System.setIn(input.byteInputStream())
  try {
    block()
  } finally {
    System.setOut(out)
    System.setIn(inp)
  }
  // The captured bytes are decoded with the platform's default charset.
  return buffer.toString()
}
