// Stand-in of the IntelliJ platform (the host, which no registry here serves): the documents of files (read once, saved
// when asked) and the project's open editors, whose opening and closing go to FILE_EDITOR_MANAGER.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one document per file, read on first request and written back by saveAllDocuments once its
 * stamp changes, plus a project's open editors, whose opening and closing go out on
 * FILE_EDITOR_MANAGER.
 */
class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val savedStamps = ConcurrentHashMap<Document, Long>()

  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    return documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray()), it).also { document -> savedStamps[document] = 0 } }
  }

  fun getFile(document: Document): VirtualFile? = document.file

  fun saveAllDocuments() {
    for ((file, document) in documents) {
      if (file.isValid && savedStamps[document] != document.modificationStamp) {
        file.setBinaryContent(document.text.toByteArray())
        savedStamps[document] = document.modificationStamp
      }
    }
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance() = instance
  }
}

class FileEditorManager(private val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, Editor>()

  val openFiles: List<VirtualFile>
    get() = synchronized(editors) { editors.keys.toList() }

  var selectedTextEditor: Editor? = null
    private set

  /**
   * Returns a list of Editor, unlike the IntelliJ platform, where openFile returns an array of
   * FileEditor.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean): List<Editor> {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyList()
    val editor = synchronized(editors) { editors[file] }
      ?: Editor(project, document, file).also {
        synchronized(editors) { editors[file] = it }
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
      }
    if (focusEditor || selectedTextEditor == null) selectedTextEditor = editor
    return listOf(editor)
  }

  fun closeFile(file: VirtualFile) {
    val editor = synchronized(editors) { editors.remove(file) } ?: return
    if (selectedTextEditor === editor) selectedTextEditor = null
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic("file editor manager", FileEditorManagerListener::class.java)
  }
}
