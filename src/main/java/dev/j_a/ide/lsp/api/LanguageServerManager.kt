package dev.j_a.ide.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The project's running language servers. Its implementation (plugin.xml) also tells them which of
 * their files the editors open, change and close.
 */
interface LanguageServerManager {
  fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LanguageServerManager = project.service()
  }
}
