/*
 * Tests for $/progress handling: work-done progress shown as status lines, cancellation through
 * $/cancelRequest, and partial results routed by token to a PartialResultProxy. Messages are
 * injected as if sent by the server through the TestProject. Effects are read from console output,
 * from the messages the server received, or from a channel.
 */
package dev.test

import com.google.gson.JsonArray
import dev.ide.lsp.impl.PartialResultProxy
import dev.ide.lsp.impl.ServerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The server's work-done progress, its cancellation and partial results. */
class ProgressTest {
  private val test = TestProject(mapOf("a.txt" to "alpha"))

  @AfterEach
  fun close() = test.close()

  /**
   * Sends a $/progress notification whose value is inserted as raw JSON.
   */
  private fun progress(token: String, value: String) = test.notify("$/progress", """{"token": "$token", "value": $value}""")

  @Test
  fun `a progress is shown from begin to end, and a report for a token never begun is ignored`() {
    val output = console {
      test.request("window/workDoneProgress/create", """{"token": "t"}""")
      progress("t", """{"kind": "begin", "title": "Indexing", "message": "a.txt", "percentage": 10}""")
      progress("t", """{"kind": "report", "percentage": 50}""")
      // The token "unknown" was never created or begun, and the report after "end" targets a
      // finished progress. Neither may print anything.
      progress("unknown", """{"kind": "report", "message": "lost"}""")
      progress("t", """{"kind": "end", "message": "Indexed"}""")
      progress("t", """{"kind": "report", "message": "after the end"}""")
    }
    // Begin and each report print title, message and percentage. The report at 50% keeps the
    // begin's message "a.txt" because it gives none of its own. End prints only its own message.
    assertEquals("[status] Indexing a.txt 10%\n[status] Indexing a.txt 50%\n[status] Indexed\n", output)
  }

  @Test
  fun `a cancelled request drops its progress, and a cancellable one is cancelled in the server`() {
    progress("c", """{"kind": "begin", "title": "Cancellable", "cancellable": true}""")
    progress("n", """{"kind": "begin", "title": "Not cancellable"}""")
    // The cancel ids equal the progress tokens. Only the cancellable progress "c" is expected to
    // lead to window/workDoneProgress/cancel being sent to the server.
    test.notify("$/cancelRequest", """{"id": "c"}""")
    test.notify("$/cancelRequest", """{"id": "n"}""")
    waitFor { test.received("window/workDoneProgress/cancel").isNotEmpty() }
    assertEquals(listOf("c"), test.received("window/workDoneProgress/cancel").map { it["token"].asString })
    // Once cancelled, a report for "c" is no longer shown.
    assertEquals("", console { progress("c", """{"kind": "report", "message": "gone"}""") })
  }

  @Test
  fun `partial results go to the proxy registered under their token, empty ones as an empty batch`() = runBlocking {
    val channel = Channel<Any?>(Channel.UNLIMITED)
    val connection = ServerManager.getInstance(test.project).connection(test.configuration)
    // The token comes from the client's own sequence, so it is an integer of the kind the client
    // hands out.
    val token = ServerManager.getInstance(test.project).client(test.configuration).workDoneSequence.next()
    connection.get()[token] = PartialResultProxy(CoroutineScope(Dispatchers.Default), channel)
    // Token 99 has no proxy registered, so only the two batches for the registered token are
    // expected on the channel. The empty batch arrives as an empty JsonArray.
    test.notify("$/progress", """{"token": ${token.right}, "value": [1, 2]}""")
    test.notify("$/progress", """{"token": ${token.right}, "value": []}""")
    test.notify("$/progress", """{"token": 99, "value": [3]}""")
    withTimeout(5000) {
      assertEquals("[1,2]", channel.receive().toString())
      assertEquals(JsonArray(), channel.receive())
    }
    // Nothing beyond the two batches reached the channel.
    assertTrue(channel.isEmpty)
  }
}
