package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

private class PartialResultLambda(private val block: (suspend (PartialResultParams) -> Unit), private val params: PartialResultParams, private val channel: Channel<Any?>) {
  suspend fun invoke() {
    try {
      block(params)
    } catch (error: Throwable) {
      // Closes the channel only when the block fails, then rethrows
      channel.close()
      throw error
    }
  }
}
