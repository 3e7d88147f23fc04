package dev.ide.lsp.impl

import com.google.gson.JsonArray
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.CancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** Hands the partial results of one request on to whoever registered it under its token. */
class PartialResultProxy(val scope: CoroutineScope, private val channel: Channel<Any?>) {
  /** Sends one `$/progress` batch of values. */
  suspend fun complete(values: JsonArray, client: LanguageClientImpl) {
    channel.send(values)
  }

  /** Sends a batch without values. */
  suspend fun completeEmpty() {
    channel.send(JsonArray())
  }
}

/**
 * One running server: its process, the lsp4j launcher connecting it to [client], the proxy of the server,
 * and [serverScope], cancelled when the server stops.
 */
class LanguageServerConnection<T : LanguageServer>(val process: Process, client: LanguageClientImpl, serverInterface: Class<T>) {
  val serverScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private val partialResults = ConcurrentHashMap<Either<String, Int>, PartialResultProxy>()

  val launcher: Launcher<T> = Launcher.Builder<T>()
    .setLocalService(LanguageClientAdapter(client, serverScope))
    .setRemoteInterface(serverInterface)
    .setInput(process.inputStream)
    .setOutput(process.outputStream)
    .wrapMessages { consumer ->
      // only the messages from the server go to the remote endpoint
      if (consumer !is RemoteEndpoint) {
        consumer
      } else {
        MessageConsumer { message ->
          val params = (message as? NotificationMessage)?.takeIf { it.method == "$/cancelRequest" }?.params as? CancelParams
          params?.rawId?.let { id -> client.requestCancelled(id.mapRight { it.toInt() }) }
          consumer.consume(message)
        }
      }
    }
    .create()

  val server: T
    get() = launcher.remoteProxy

  /** The partial-result proxies, by token. */
  fun get(): MutableMap<Either<String, Int>, PartialResultProxy> = partialResults

  fun start() {
    launcher.startListening()
  }

  /** Asks the server to shut down and exit, ends its process when it does not, and cancels [serverScope]. */
  fun stop() {
    try {
      server.shutdown().get(5, TimeUnit.SECONDS)
      server.exit()
    } catch (_: Exception) {
    }
    if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    serverScope.cancel()
  }
}

private fun <L, R, S> Either<L, R>.mapRight(map: (R) -> S): Either<L, S> = if (isLeft) Either.forLeft(left) else Either.forRight(map(right))
