/*
 * Offers the IDE's Rename only when the data context has a project, a file and an editor. At least
 * one server configuration must also support, for that file, either rename or linked editing
 * ranges, checked on both the server and the client side. The factory does not pick a server
 * itself. It returns a single LanguageServerChoosingRenamer built from the same data context, and
 * that renamer makes the choice.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** The IDE's Rename in an editor whose file a running server can rename, or has linked editing ranges for. */
class LanguageServerRenamerFactory : RenamerFactory {
  override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
    val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
    if (CommonDataKeys.EDITOR.getData(dataContext) == null) return emptyList()
    val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
      it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) ||
        it.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
    }
    return if (servers.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
  }
}
