/*
 * Suspending callable that passes its stored servers to launchServers, the same call the launch
 * wrapper makes.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

private class ServerRelaunchLambda(private val manager: ServerManager, private val servers: List<ServerHandle<LanguageServer>>) {
  suspend fun invoke() {
    manager.launchServers(servers)
  }
}
