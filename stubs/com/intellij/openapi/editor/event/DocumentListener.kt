// Stand-in of the IntelliJ platform (the host, which no registry here serves): document listeners, for every document
// through the editor factory's multicaster.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

fun interface DocumentListener {
  fun documentChanged(event: DocumentEvent)
}

class DocumentEvent(val document: Document)

class EditorEventMulticaster {
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  internal fun documentChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
}
