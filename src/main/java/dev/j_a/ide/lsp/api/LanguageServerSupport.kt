package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** A plugin's support of a language through language servers: written by the plugin's author. */
interface LanguageServerSupport {
  val logger: Logger

  /** The servers to start for [project]. */
  fun createDescriptors(project: Project): List<LanguageServerDescriptor<*>>
}
