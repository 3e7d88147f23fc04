/*
 * Tests how the client answers the requests the server sends back through TestProject.request:
 * workspaceFolders, configuration, capability registration and applyEdit. JUnit builds a fresh
 * instance for each test method, so each test gets its own project and server, closed after the
 * test. applyEdit saves all documents so that the results can be read from disk. One test calls
 * PositionEncoding's conversions directly.
 */
package dev.test

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The server's workspace requests. */
class WorkspaceTest {
  /**
   * a.txt holds multi-byte characters and the server is started with utf-8 positions.
   */
  private val test = TestProject(mapOf("a.txt" to "héllo wörld\n𝄞x\n", "b.txt" to "bravo", "dir/c.txt" to "charlie"), """{"encoding": "utf-8"}""")

  @AfterEach
  fun close() = test.close()

  /**
   * Saving lets test.text, which reads the disk, see the applied edits.
   */
  private fun applyEdit(edit: String): Boolean {
    val applied = test.request("workspace/applyEdit", """{"edit": $edit}""").asJsonObject["applied"].asBoolean
    FileDocumentManager.getInstance().saveAllDocuments()
    return applied
  }

  private fun uri(name: String) = test.dir.resolve(name).toUri().toString()

  @Test
  fun `workspaceFolders answers the project's folder`() {
    // The answer is a single folder: the project directory, named after the directory.
    assertEquals("""[{"uri":"${test.dir.toUri()}","name":"${test.dir.fileName}"}]""", test.request("workspace/workspaceFolders").toString())
  }

  @Test
  fun `configuration answers each section of the settings, and their change is sent to the server`() {
    test.descriptor.clientConfiguration.settings = JsonParser.parseString("""{"lint": {"level": "all"}}""").asJsonObject
    val answer = test.request("workspace/configuration", """{"items": [{"section": "lint.level"}, {"section": "lint.missing"}, {}]}""")
    // The path "lint.level" resolves to "all", the missing "lint.missing" gives null, and an item
    // with no section gives the whole settings.
    assertEquals("""["all",null,{"lint":{"level":"all"}}]""", answer.toString())

    test.descriptor.clientConfiguration.settings = JsonObject().apply { addProperty("x", "y") }
    // last() takes the notification sent for the newest settings.
    assertEquals("""{"x":"y"}""", test.received("workspace/didChangeConfiguration").last()["settings"].toString())
  }

  @Test
  fun `a registration counts for the files of its document selector until it is unregistered`() {
    val file = test.file("a.txt")
    fun supported() = test.configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
    fun register(id: String, selector: String) = test.request(
      "client/registerCapability",
      """{"registrations": [{"id": "$id", "method": "textDocument/rename", "registerOptions": {"documentSelector": [$selector]}}]}"""
    )
    // The options have no "rename", so no rename provider was declared statically.
    assertFalse(supported())
    register("other", """{"language": "other"}""")
    // The language "other" does not match a.txt's "plain".
    assertFalse(supported())
    // Without a file, the feature counts as supported once any registration for it exists,
    // whatever its selector.
    assertTrue(test.configuration.isSupported(null, ServerFeatures.TextDocument.rename, null))
    register("plain", """{"language": "plain", "scheme": "file", "pattern": "**/*.txt"}""")
    assertTrue(supported())
    // Registering rename does not turn on prepareRename.
    assertFalse(test.configuration.isSupported(file, ServerFeatures.TextDocument.prepareRename, null))
    // "unregisterations" is the LSP's own field name.
    test.request("client/unregisterCapability", """{"unregisterations": [{"id": "plain", "method": "textDocument/rename"}]}""")
    assertFalse(supported())
  }

  @Test
  fun `applyEdit converts positions past multi-byte characters with the server's encoding`() {
    // utf-8: é and ö take two bytes, 𝄞 four
    assertTrue(applyEdit("""{"changes": {"${uri("a.txt")}": [
      {"range": {"start": {"line": 0, "character": 7}, "end": {"line": 0, "character": 13}}, "newText": "monde"},
      {"range": {"start": {"line": 1, "character": 4}, "end": {"line": 1, "character": 4}}, "newText": "!"}]}}"""))
    assertEquals("héllo monde\n𝄞!x\n", test.text("a.txt"))
  }

  @Test
  fun `utf-32 counts code points where utf-16 counts code units`() {
    val document = Document("a𝄞b", null)
    // In UTF-16, "a" takes one unit and 𝄞 two, so offset 3 is just before "b". That is 2 code
    // points, and 3 UTF-16 code units.
    assertEquals(Position(0, 2), PositionEncoding.UTF32.offsetToPosition(document, 3))
    assertEquals(3, PositionEncoding.UTF32.positionToOffset(document, Position(0, 2)))
    assertEquals(Position(0, 3), PositionEncoding.UTF16.offsetToPosition(document, 3))
  }

  @Test
  fun `applyEdit creates, renames and deletes files in order, and stops at the first change that fails`() {
    // The changes run in order: create new/d.txt and its folder, then insert "delta" with a null
    // version. The create of the existing b.txt is skipped because of ignoreIfExists, b.txt moves
    // into dir/, and the delete of the missing gone.txt is skipped.
    assertTrue(applyEdit("""{"documentChanges": [
      {"kind": "create", "uri": "${uri("new/d.txt")}"},
      {"textDocument": {"uri": "${uri("new/d.txt")}", "version": null}, "edits": [{"range": {"start": {"line": 0, "character": 0}, "end": {"line": 0, "character": 0}}, "newText": "delta"}]},
      {"kind": "create", "uri": "${uri("b.txt")}", "options": {"ignoreIfExists": true}},
      {"kind": "rename", "oldUri": "${uri("b.txt")}", "newUri": "${uri("dir/b2.txt")}"},
      {"kind": "delete", "uri": "${uri("gone.txt")}", "options": {"ignoreIfNotExists": true}}]}"""))
    assertEquals("delta", test.text("new/d.txt"))
    assertEquals("bravo", test.text("dir/b2.txt"))
    assertFalse(Files.exists(test.dir.resolve("b.txt")))

    val output = console {
      // "dir" is not empty and has no recursive option, so the first delete fails and the second
      // never runs.
      assertFalse(applyEdit("""{"documentChanges": [
        {"kind": "delete", "uri": "${uri("dir")}"},
        {"kind": "delete", "uri": "${uri("new/d.txt")}"}]}"""))
    }
    assertTrue(output.contains("The directory is not empty"), output)
    assertTrue(Files.exists(test.dir.resolve("new/d.txt")))

    assertTrue(console { applyEdit("""{"changes": {"${uri("missing.txt")}": []}}""") }.contains("No such file"))
    // Renaming onto the existing a.txt, with no overwrite option, fails.
    assertTrue(console { applyEdit("""{"documentChanges": [{"kind": "rename", "oldUri": "${uri("dir/c.txt")}", "newUri": "${uri("a.txt")}"}]}""") }.contains("exists already"))
    // The recursive option deletes dir together with c.txt and b2.txt.
    assertTrue(applyEdit("""{"documentChanges": [{"kind": "delete", "uri": "${uri("dir")}", "options": {"recursive": true}}]}"""))
    assertFalse(Files.exists(test.dir.resolve("dir")))
  }
}
