// Stand-in of the IntelliJ platform (the host, which no registry here serves): what a rename renames, and the searchers,
// listed in plugin.xml (renameUsageSearcher), that give its usages.
package com.intellij.refactoring.rename.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface RenameTarget {
  val targetName: String
}

class RenameUsage(val file: VirtualFile, val range: TextRange)

class RenameUsageSearchParameters(val project: Project, val target: RenameTarget)

interface RenameUsageSearcher {
  fun collectImmediateResults(parameters: RenameUsageSearchParameters): Collection<RenameUsage>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<RenameUsageSearcher>("com.intellij.renameUsageSearcher")
  }
}
