// Stand-in of the IntelliJ platform (the host, which no registry here serves): the application, its UI thread
// (Swing's event thread) and read actions.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

class Application {
  /** False unless a test sets it. */
  var isUnitTestMode = false
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication() = application
}

/** The UI thread: Swing's event thread, running at once when already on it. */
val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing.immediate

suspend fun <T> readAction(action: () -> T): T = action()
