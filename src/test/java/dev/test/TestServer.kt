/*
 * Implements a language server with lsp4j that runs as a child process speaking JSON-RPC over
 * standard input and output. One object serves as the server, the text-document service and the
 * workspace service. main wraps the incoming message path so that each request and notification is
 * recorded before lsp4j dispatches it, and the `received` command returns those records. Document
 * texts are kept from full-sync didOpen and didChange. words() finds the word at a position and
 * every whole-word occurrence of it, and it backs prepareRename, rename and linkedEditingRange.
 * initialize declares capabilities from the initialization options.
 */
package dev.test

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' language server, a child process: records every message it gets (command `received`), sends the
 * client what a test asks (commands `notify` and `request`), renames the word at a position, and declares
 * the capabilities that the initialization options name: encoding, rename, prepare, linked.
 */
class TestServer : LanguageServer, TextDocumentService, WorkspaceService {
  /**
   * This is the same Gson that lsp4j uses for its messages, so the params are recorded as they
   * would appear on the wire.
   */
  private val gson = MessageJsonHandler(emptyMap()).gson
  /**
   * A concurrent list, because lsp4j's listener thread appends to it while a command is reading
   * it.
   */
  private val received = CopyOnWriteArrayList<JsonObject>()
  private val texts = ConcurrentHashMap<String, String>()
  /**
   * Assigned in main before listening starts, so it is ready before any command can arrive.
   */
  lateinit var remote: RemoteEndpoint

  fun record(method: String, params: Any?) {
    // Null params become JSON null, which received() in TestProject turns into an empty object.
    received.add(JsonObject().apply { addProperty("method", method); add("params", gson.toJsonTree(params)) })
  }

  override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
    val options = params.initializationOptions as? JsonObject ?: JsonObject()
    val capabilities = ServerCapabilities()
    // When the options have no "encoding", no position encoding is declared.
    capabilities.positionEncoding = options.get("encoding")?.asString
    // With Full sync, every didChange carries the whole text, which is what didChange below relies
    // on.
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    capabilities.executeCommandProvider = ExecuteCommandOptions(listOf("received", "notify", "request"))
    // prepareRename is declared only when "prepare" is true.
    if (options.has("rename")) capabilities.setRenameProvider(RenameOptions(options.get("prepare")?.asBoolean == true))
    if (options.has("linked")) capabilities.setLinkedEditingRangeProvider(true)
    return CompletableFuture.completedFuture(InitializeResult(capabilities, ServerInfo("test server")))
  }

  override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> {
    // The cast expects lsp4j to deliver the untyped command arguments as JsonElements.
    val args = params.arguments.orEmpty().map { it as JsonElement }
    // Any command other than "received" and "notify", including "request", is forwarded to the
    // client. Its answer is returned once the client replies.
    return when (params.command) {
      "received" -> CompletableFuture.completedFuture(JsonArray().apply { received.forEach(::add) })
      "notify" -> CompletableFuture.completedFuture(remote.notify(args[0].asString, args.getOrNull(1)))
      else -> remote.request(args[0].asString, args.getOrNull(1)).thenApply { gson.toJsonTree(it) }
    }
  }

  /**
   * The word is found by treating position.character as a String index. For example, "val alpha =
   * 1" at character 6 gives the part "al" before the caret and start 4, so the word is "alpha".
   * That yields the ranges (0,4)-(0,9) and (1,6)-(1,11).
   */
  private fun words(uri: String, position: Position): List<Range> {
    // An unknown uri gives an empty text with one empty line.
    val lines = texts[uri].orEmpty().split("\n")
    val line = lines[position.line]
    val start = line.take(position.character).takeLastWhile(Char::isLetterOrDigit).let { position.character - it.length }
    val word = line.drop(start).takeWhile(Char::isLetterOrDigit)
    // The error goes back to the client as an error response with this code and message.
    if (word == "fail") throw ResponseErrorException(ResponseError(-32803, "cannot rename $word", null))
    // With no word at the position, the result is an empty list: no ranges and no edits.
    if (word.isEmpty()) return emptyList()
    return lines.flatMapIndexed { index, text ->
      Regex("\\b$word\\b").findAll(text).map { Range(Position(index, it.range.first), Position(index, it.range.last + 1)) }.toList()
    }
  }

  override fun prepareRename(params: PrepareRenameParams): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> =
    CompletableFuture.supplyAsync {
      // An empty word list gives null, which rejects the position.
      words(params.textDocument.uri, params.position).firstOrNull { it.start.character <= params.position.character }?.let { Either3.forFirst(it) }
    }

  override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> = CompletableFuture.supplyAsync {
    // There is one edit per occurrence, all of them in the requested document.
    WorkspaceEdit(mapOf(params.textDocument.uri to words(params.textDocument.uri, params.position).map { TextEdit(it, params.newName) }))
  }

  override fun linkedEditingRange(params: LinkedEditingRangeParams): CompletableFuture<LinkedEditingRanges> =
    CompletableFuture.supplyAsync { LinkedEditingRanges(words(params.textDocument.uri, params.position)) }

  override fun didOpen(params: DidOpenTextDocumentParams) {
    texts[params.textDocument.uri] = params.textDocument.text
  }

  override fun didChange(params: DidChangeTextDocumentParams) {
    // Under Full sync, the last change holds the complete new text.
    texts[params.textDocument.uri] = params.contentChanges.last().text
  }

  override fun didClose(params: DidCloseTextDocumentParams) {}

  override fun didSave(params: DidSaveTextDocumentParams) {}

  override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}

  override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}

  override fun cancelProgress(params: WorkDoneProgressCancelParams) {}

  override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)

  /**
   * Ends the child process at once.
   */
  override fun exit() = System.exit(0)

  override fun getTextDocumentService() = this

  override fun getWorkspaceService() = this
}

fun main() {
  val server = TestServer()
  // Uses the process's standard input and output as the JSON-RPC transport.
  val launcher = Launcher.Builder<LanguageClient>()
    .setLocalService(server)
    .setRemoteInterface(LanguageClient::class.java)
    .setInput(System.`in`)
    .setOutput(System.out)
    .wrapMessages { consumer ->
      if (consumer !is RemoteEndpoint) consumer else MessageConsumer { message ->
        when (message) {
          is RequestMessage -> server.record(message.method, message.params)
          is NotificationMessage -> server.record(message.method, message.params)
        }
        // Recording before forwarding means that a message is already in `received` once its
        // handler has run.
        consumer.consume(message)
      }
    }
    .create()
  server.remote = launcher.remoteEndpoint
  // Blocks until the input stream ends.
  launcher.startListening().get()
}
