package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder
import java.net.URI
import java.nio.file.Path

/** Files to [DocumentUri]s and back: the IDE's form is the file's url, the server's its URI, percent-encoded. */
class ServerDocumentUriProvider {
  fun uriFromClient(file: VirtualFile) = DocumentUri(file.url, file.toNioPath().toUri().toString())

  /** The uri of a `file:` URI, a uri of another scheme the same in both forms. */
  fun uriFromServer(uri: String) =
    if (uri.startsWith("file:")) DocumentUri(VirtualFileManager.constructUrl("file", Path.of(URI(uri)).toString()), uri)
    else DocumentUri(uri, uri)
}

fun createWorkspaceFolder(folder: VirtualFile, configuration: LanguageServerConfiguration<*>): WorkspaceFolder? =
  WorkspaceFolder(configuration.uriFromClient(folder).serverUri, folder.name)
