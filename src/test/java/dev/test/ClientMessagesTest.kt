/*
 * Integration tests that drive a TestProject's server connection from both ends. Editor actions on
 * the IDE side are checked against the LSP messages the server received. Messages injected as if
 * sent by the server are checked against listener events, console output and replies. The shared
 * events list records listener calls in order, and each test closes the project afterwards.
 */
package dev.test

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import dev.ide.lsp.impl.ServerManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The documents that the server is told of, and what the server tells the IDE. */
class ClientMessagesTest {
  private val test = TestProject(mapOf("a.txt" to "alpha", "b.md" to "beta"))
  /**
   * A CopyOnWriteArrayList, because listeners may be called from threads other than the test
   * thread.
   */
  private val events = CopyOnWriteArrayList<String>()

  @AfterEach
  fun close() = test.close()

  @Test
  fun `an editor's document is opened, changed and closed in the server`() {
    val file = test.file("a.txt")
    val uri = file.toNioPath().toUri().toString()
    // Editor and document changes run on the EDT. b.md is opened as well, and the single() calls
    // below then require that only a.txt reaches the server.
    onEdt {
      FileEditorManager.getInstance(test.project).openFile(file, true)
      FileEditorManager.getInstance(test.project).openFile(test.file("b.md"), true)
      // Inserting at offset 5, the end of "alpha", gives "alpha!". This is expected as one
      // full-text content change.
      FileDocumentManager.getInstance().getDocument(file)!!.insertString(5, "!")
    }
    val opened = test.received("textDocument/didOpen").single()["textDocument"].asJsonObject
    assertEquals(listOf(uri, "plain", "alpha"), listOf("uri", "languageId", "text").map { opened[it].asString })
    // Versions start at 1 on open and rise by one with each change, so the first edit carries
    // version 2.
    assertEquals(1, opened["version"].asInt)
    val changed = test.received("textDocument/didChange").single()
    assertEquals(2, changed["textDocument"].asJsonObject["version"].asInt)
    assertEquals("alpha!", changed["contentChanges"].asJsonArray[0].asJsonObject["text"].asString)
    val managed = test.configuration.uriFromClient(file)
    assertTrue(client().isManaged(managed))

    // Closing the editor must both send didClose with the file's uri and make the client stop
    // managing that uri.
    onEdt { FileEditorManager.getInstance(test.project).closeFile(file) }
    assertEquals(uri, test.received("textDocument/didClose").single()["textDocument"].asJsonObject["uri"].asString)
    assertFalse(client().isManaged(managed))
  }

  private fun client() = ServerManager.getInstance(test.project).client(test.configuration)

  @Test
  fun `diagnostics, log, trace and refreshes reach their listeners`() {
    val connection = test.project.messageBus.connect()
    connection.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
      override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        events += "received ${params.diagnostics.size}"
      }

      override fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        events += "after"
      }
    })
    connection.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
      override fun refresh(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
        events += "$reason ${uri?.clientUri}"
      }
    })
    connection.subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
      override fun logMessage(params: MessageParams) {
        events += "log ${params.message}"
      }

      override fun logTraceMessage(params: LogTraceParams) {
        events += "trace ${params.message}"
      }
    })
    val uri = test.file("a.txt").toNioPath().toUri()
    // A single notification with no diagnostics is expected to produce three events in order: the
    // listener's "received", then a TextDocumentPushDiagnostics refresh carrying the file's IDE
    // url, then "after".
    test.notify("textDocument/publishDiagnostics", """{"uri": "$uri", "diagnostics": []}""")
    test.notify("window/logMessage", """{"type": 3, "message": "hello"}""")
    test.notify("$/logTrace", """{"message": "trace"}""")
    // Each workspace refresh request maps to one EditorRefreshReason and carries no uri, hence the
    // null entries. For example, inlineValue maps to InlayValues.
    for (method in listOf("workspace/semanticTokens", "workspace/codeLens", "workspace/inlayHint", "workspace/inlineValue", "workspace/diagnostic")) {
      test.request("$method/refresh")
    }
    // The whole list is compared, so both the events and their order are asserted.
    assertEquals(
      listOf(
        "received 0", "TextDocumentPushDiagnostics ${test.file("a.txt").url}", "after", "log hello", "trace trace",
        "SemanticTokens null", "CodeLenses null", "InlayHints null", "InlayValues null", "WorkspaceDiagnostics null"
      ),
      events
    )
  }

  @Test
  fun `showMessage shows a dialog titled with the server's name, unless the descriptor suppresses it`() {
    // A message of type 1 (Error) must appear on the console, prefixed with the server's name. The
    // sleep gives the display time to print.
    assertTrue(console { test.notify("window/showMessage", """{"type": 1, "message": "broken"}"""); Thread.sleep(300) }.contains("[error] test server: broken"))
    // Replacing the descriptor's customization with one that returns Suppressed must produce no
    // output at all.
    test.descriptor.customization = object : ClientCustomization() {
      override val windowUserInterfaceSupport = object : ClientWindowUserInterfaceSupport() {
        override fun getMessageType(params: MessageParams) = MessageDisplayType.Suppressed
      }
    }
    assertEquals("", console { test.notify("window/showMessage", """{"type": 1, "message": "broken"}"""); Thread.sleep(300) })
  }

  @Test
  fun `showMessageRequest answers the chosen action, null without actions or in unit-test mode`() {
    val request = """{"type": 3, "message": "Which?", "actions": [{"title": "One"}, {"title": "Two"}]}"""
    // The "2\n" given to console is expected to pick the second action, so the reply is
    // {"title":"Two"}.
    assertEquals("""{"title":"Two"}""", console("2\n") { events += test.request("window/showMessageRequest", request).toString() }.let { events.last() })
    var answer = ""
    // Without actions the message is still shown, but the reply is null.
    assertTrue(console { answer = test.request("window/showMessageRequest", """{"type": 3, "message": "Note"}""").toString() }.contains("test server: Note"))
    assertEquals("null", answer)
    // In unit-test mode the request must answer null even when input is available. The finally
    // block restores the flag so later tests are not affected.
    ApplicationManager.getApplication().isUnitTestMode = true
    try {
      assertEquals("null", console("1\n") { answer = test.request("window/showMessageRequest", request).toString() }.let { answer })
    } finally {
      ApplicationManager.getApplication().isUnitTestMode = false
    }
  }

  @Test
  fun `showDocument opens the file in an editor, and answers false for a uri with no file`() {
    val file = test.file("a.txt")
    // A uri of an existing file opens exactly that file and reports success. A file uri with no
    // file behind it reports false.
    assertEquals("""{"success":true}""", test.request("window/showDocument", """{"uri": "${file.url}"}""").toString())
    assertEquals(listOf(file), FileEditorManager.getInstance(test.project).openFiles)
    assertEquals("""{"success":false}""", test.request("window/showDocument", """{"uri": "file:///no/such/file.txt"}""").toString())
  }
}
