// Stand-in of the IntelliJ platform (the host, which no registry here serves): a write command runs on the UI thread.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
  withContext(Dispatchers.EDT) { action() }
