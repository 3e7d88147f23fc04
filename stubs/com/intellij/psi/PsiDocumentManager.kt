// Stand-in of the IntelliJ platform (the host, which no registry here serves): the stand-in has no PSI: documents are the
// only model of a file's text, so committing them has nothing to do.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class PsiDocumentManager {
  fun commitAllDocuments() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
