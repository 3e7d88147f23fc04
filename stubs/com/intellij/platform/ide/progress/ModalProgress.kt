// Stand-in of the IntelliJ platform (the host, which no registry here serves): a modal progress prints its title and runs
// its block to the end on the UI thread, which goes on with the other events meanwhile.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.awt.Toolkit
import javax.swing.SwingUtilities

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  ThreadingAssertions.assertEventDispatchThread()
  println("[progress] $title")
  val queue = Toolkit.getDefaultToolkit().systemEventQueue
  var loop = queue.createSecondaryLoop()
  var result: Result<T>? = null
  CoroutineScope(Dispatchers.EDT).launch {
    result = runCatching { coroutineScope(action) }
    SwingUtilities.invokeLater { loop.exit() }
  }
  // a secondary loop may return before its exit
  while (result == null) {
    loop = queue.createSecondaryLoop()
    loop.enter()
  }
  return result!!.getOrThrow()
}
