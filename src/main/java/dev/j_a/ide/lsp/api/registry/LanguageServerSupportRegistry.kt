package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import dev.ide.lsp.impl.ServerHandle
import dev.ide.lsp.impl.ServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import java.util.concurrent.ConcurrentHashMap

class LanguageServerSupportRegistry {
  /** By project, each support registered, with whether its servers were started. */
  private val supports = ConcurrentHashMap<Project, MutableMap<LanguageServerSupport, Boolean>>()

  /** Registers [support] for [project]; when [prepare], starts its servers unless they were started already. */
  suspend fun registerAndPrepareIfNeeded(project: Project, support: LanguageServerSupport, prepare: Boolean) {
    val registered = supports.computeIfAbsent(project) {
      Disposer.register(project) { supports.remove(project) }
      ConcurrentHashMap()
    }
    if (registered.put(support, prepare || registered[support] == true) != true && prepare) {
      ServerManager.getInstance(project).launchServers(support.createDescriptors(project).map(::ServerHandle))
    }
  }

  companion object {
    @JvmStatic
    val instance = LanguageServerSupportRegistry()
  }
}
