/*
 * Keeps one Progress per token: create only reserves it, begin sets its title and marks it begun,
 * report updates only a begun one, and end or cancel remove it. Each update writes a single status
 * bar text built from title, message and percentage, so the last progress to change is the one
 * shown.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * The server's work-done progress, shown to the user in the status bar. Cancelling a begun, cancellable
 * progress calls [onCancel] with its token, so that the server is told.
 */
class WorkDoneProgressTracker(private val project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
  private class Progress {
    var title = ""
    var message: String? = null
    var percentage: Int? = null
    var cancellable = false
    var begun = false
  }

  private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

  fun create(token: Either<String, Int>) {
    // An existing progress is kept.
    progresses.putIfAbsent(token, Progress())
  }

  fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
    // begin also works for a token that was never created.
    val progress = progresses.getOrPut(token, ::Progress)
    progress.title = title
    progress.begun = true
    update(progress, message, cancellable, percentage)
  }

  /** Ignored for a token that did not begin. */
  fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
    update(progresses[token]?.takeIf { it.begun } ?: return, message, cancellable, percentage)
  }

  fun end(token: Either<String, Int>, message: String?) {
    if (progresses.remove(token)?.begun == true) StatusBar.Info.set(message.orEmpty(), project)
  }

  fun cancel(token: Either<String, Int>) {
    val progress = progresses.remove(token) ?: return
    StatusBar.Info.set("", project)
    // The status bar is cleared in any case, but the server is told only for a begun, cancellable
    // progress.
    if (progress.begun && progress.cancellable) onCancel(token)
  }

  fun clear() {
    progresses.clear()
    StatusBar.Info.set("", project)
  }

  private fun update(progress: Progress, message: String?, cancellable: Boolean, percentage: Int?) {
    // A null message or percentage keeps the previous one, while cancellable is always replaced:
    // title "Indexing", message "A.kt" and 40 show "Indexing A.kt 40%".
    progress.message = message ?: progress.message
    progress.percentage = percentage ?: progress.percentage
    progress.cancellable = cancellable
    StatusBar.Info.set(listOfNotNull(progress.title, progress.message, progress.percentage?.let { "$it%" }).joinToString(" "), project)
  }
}
