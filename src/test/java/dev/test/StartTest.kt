/*
 * Checks start-up and shutdown of a registered support. The initialize request that the server
 * recorded must carry the client's capabilities, and the configuration must reflect what the
 * server answered: its encoding, its name, and the features its options turned on. Closing the
 * TestProject must leave no server configuration and a disposed project. A second test checks
 * LspException's default message.
 */
package dev.test

import dev.ide.lsp.impl.LspClientCapabilities
import dev.ide.lsp.impl.LspException
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
  @Test
  fun `a registered support starts its server with the client's capabilities, and the project's close stops it`() {
    val test = TestProject(mapOf("a.txt" to "alpha"), """{"encoding": "utf-8", "rename": true}""")
    val configuration = test.configuration
    val capabilities = test.received("initialize").single()["capabilities"].asJsonObject
    // utf-16 comes first in the list, followed by utf-8 and utf-32.
    assertEquals("""["utf-16","utf-8","utf-32"]""", capabilities["general"].asJsonObject["positionEncodings"].toString())
    val workspaceEdit = capabilities["workspace"].asJsonObject["workspaceEdit"].asJsonObject
    assertEquals("abort", workspaceEdit["failureHandling"].asString)
    assertEquals("""["delete","rename","create"]""", workspaceEdit["resourceOperations"].toString())
    // what lsp4j 0.24 lacks, which the server's lsp4j drops when it reads them
    val sent = MessageJsonHandler(emptyMap()).gson.toJsonTree(LspClientCapabilities.buildClientCapabilities()).asJsonObject
    assertEquals(true, sent["textDocument"].asJsonObject["diagnostic"].asJsonObject["relatedInformation"].asBoolean)
    // The options ask the server to answer "utf-8", and the client adopts that encoding.
    assertEquals(PositionEncoding.UTF8, configuration.positionEncoding)
    assertEquals("test server", configuration.serverInfo?.name)
    // Rename is supported because the options contain "rename", which makes the server declare a
    // rename provider.
    assertTrue(configuration.isSupported(test.file("a.txt"), ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename))
    // Linked editing is not in the options, so the server never declares it; the client feature
    // passed is null.
    assertFalse(configuration.isSupported(test.file("a.txt"), ServerFeatures.TextDocument.linkedEditingRange, null))

    test.close()
    // After close, the manager finds no configuration at all, even with a predicate that accepts
    // everything.
    assertTrue(LanguageServerManager.getInstance(test.project).findServerConfigurations { true }.isEmpty())
    assertTrue(test.project.isDisposed)
  }

  @Test
  fun `the packed default message of LspException unpacks`() {
    assertEquals("Language server request failed", LspException().message)
  }
}
