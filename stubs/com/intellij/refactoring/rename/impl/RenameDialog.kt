// Stand-in of the IntelliJ platform (the host, which no registry here serves): the host's rename of a target: asks for
// the new name, then replaces every usage that the searchers give, on the UI thread.
package com.intellij.refactoring.rename.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher
import com.intellij.util.concurrency.ThreadingAssertions

fun showDialogAndRename(project: Project, target: RenameTarget) {
  ThreadingAssertions.assertEventDispatchThread()
  val newName = Messages.showInputDialog(
    project,
    RefactoringBundle.message("rename.0.and.its.usages.to", target.targetName),
    RefactoringBundle.message("rename.title"),
    null,
    target.targetName,
    null
  ) ?: return
  val parameters = RenameUsageSearchParameters(project, target)
  RenameUsageSearcher.EP_NAME.extensionList.flatMap { it.collectImmediateResults(parameters) }
    .sortedByDescending { it.range.startOffset }
    .forEach { FileDocumentManager.getInstance().getDocument(it.file)?.replaceString(it.range.startOffset, it.range.endOffset, newName) }
}
