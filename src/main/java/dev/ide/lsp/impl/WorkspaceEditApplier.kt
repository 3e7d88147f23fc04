/*
 * Applies a server's workspace edit change by change. Text edits become document offsets through
 * the server's position encoding and are replaced from the end of the document backwards. Create,
 * rename and delete operations act on the local file system through the VFS. A step that cannot be
 * done throws at once, and reportFailure shows the message as an error hint in the editor when
 * there is one, else as a notification.
 */
package dev.ide.lsp.impl

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

class WorkspaceEditException(message: String) : Exception(message)

/** Applies a server's [WorkspaceEdit] to the IDE's documents and files; called in a write command. */
object WorkspaceEditApplier {
  /**
   * Applies the changes in their order (`documentChanges` when there are, else `changes`). The failure handling
   * is `abort`: a change that cannot be applied throws [WorkspaceEditException], or the host's
   * `ReadOnlyModificationException` for a read-only file, and the changes after it are not applied.
   */
  fun applyEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
    val documentChanges = edit.documentChanges
    // When documentChanges is set, changes is ignored even if present.
    if (documentChanges == null) {
      edit.changes?.forEach { (uri, edits) -> applyTextEdits(configuration, uri, edits) }
      return
    }
    for (change in documentChanges) {
      if (change.isLeft) {
        applyTextEdits(configuration, change.left.textDocument.uri, change.left.edits)
      } else {
        applyResourceOperation(change.right)
      }
    }
  }

  fun reportFailure(editor: Editor?, e: Exception) {
    val message = e.message ?: e.toString()
    if (editor != null) {
      HintManager.getInstance().showErrorHint(editor, message)
    } else {
      NotificationGroup("Language Server")
        .createNotification(LanguageServerMessageBundle.i18n("workspaceEdit.failed.title"), message, NotificationType.ERROR)
        .notify(null)
    }
  }

  /** The edits' ranges are all of the document before the edits; those at one place are applied in their order. */
  private fun applyTextEdits(configuration: LanguageServerConfiguration<*>, uri: String, edits: List<TextEdit>) {
    val file = VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(uri).clientUri)
    val document = file?.let { FileDocumentManager.getInstance().getDocument(it) } ?: fail("workspaceEdit.fileNotFound", uri)
    // All ranges are converted before any edit is made. Sorting by start offset descending, then
    // by index descending, means an edit never shifts the offsets of one still to come: edits A
    // (index 0) and B (index 1) at offset 10 and C at offset 3 run as B, A, C, which leaves A's
    // text before B's.
    edits.mapIndexed { index, edit -> Triple(rangeToTextRange(configuration.positionEncoding, document, edit.range), index, edit.newText) }
      .sortedWith(compareBy({ -it.first.startOffset }, { -it.second }))
      .forEach { (range, _, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
  }

  private fun applyResourceOperation(operation: ResourceOperation) {
    val files = LocalFileSystem.getInstance()
    when (operation) {
      is CreateFile -> {
        // Path.of(URI) accepts only URIs of an installed file system, in practice file:.
        val path = Path.of(URI(operation.uri))
        val existing = files.findFileByNioFile(path)
        // An absent file is created along with its folders. For an existing file, overwrite wins
        // over ignoreIfExists and empties its document, ignoreIfExists alone leaves it as it is,
        // and with neither the edit fails.
        when {
          existing == null -> directory(path.parent).createChildData(this, path.fileName.toString())
          operation.options?.overwrite == true -> FileDocumentManager.getInstance().getDocument(existing)?.setText("")
          operation.options?.ignoreIfExists != true -> fail("workspaceEdit.fileExists", operation.uri)
        }
      }

      is RenameFile -> {
        val file = files.findFileByNioFile(Path.of(URI(operation.oldUri))) ?: fail("workspaceEdit.fileNotFound", operation.oldUri)
        val target = Path.of(URI(operation.newUri))
        val existing = files.findFileByNioFile(target)
        if (existing != null) {
          when {
            operation.options?.overwrite == true -> existing.delete(this)
            // Returns without renaming, leaving both files as they are.
            operation.options?.ignoreIfExists == true -> return
            else -> fail("workspaceEdit.fileExists", operation.newUri)
          }
        }
        val parent = directory(target.parent)
        // Moves only when the folder differs and renames only when the name differs.
        if (file.parent != parent) file.move(this, parent)
        if (file.name != target.fileName.toString()) file.rename(this, target.fileName.toString())
      }

      is DeleteFile -> {
        val file = files.findFileByNioFile(Path.of(URI(operation.uri)))
          ?: if (operation.options?.ignoreIfNotExists == true) return else fail("workspaceEdit.fileNotFound", operation.uri)
        // Without recursive, a non-empty folder fails, while an empty one is deleted.
        if (file.isDirectory && operation.options?.recursive != true && file.children.isNotEmpty()) {
          fail("workspaceEdit.directoryNotEmpty", operation.uri)
        }
        file.delete(this)
      }
    }
  }

  /**
   * createDirectories returns the path whether or not it already existed.
   */
  private fun directory(path: Path): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(path))!!

  /**
   * Returning Nothing lets fail stand after ?: in place of a value.
   */
  private fun fail(key: String, uri: String): Nothing = throw WorkspaceEditException(LanguageServerMessageBundle.i18n(key, uri))
}
