package dev.j_a.ide.lsp.impl.registry

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry

/**
 * Registers [support] for the owner's project and prepares it if needed.
 */
private class RegisterSupportCoroutine(
    private val owner: ProjectOwner,
    private val support: LanguageServerSupport
) {
    suspend fun run() {
        LanguageServerSupportRegistry.instance.registerAndPrepareIfNeeded(owner.project, support, true)
    }
}
