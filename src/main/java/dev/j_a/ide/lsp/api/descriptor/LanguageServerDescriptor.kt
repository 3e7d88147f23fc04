package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArrayList

/** One language server, as a plugin's author describes it: how to start it, which files it serves, in which language. */
abstract class LanguageServerDescriptor<T : LanguageServer>(
  val id: String,
  val project: Project,
  val serverSupport: LanguageServerSupport,
  /** The server's interface, [LanguageServer] or one that adds the server's own requests. */
  val serverInterface: Class<T>
) {
  /** The command that starts the server, speaking LSP on its standard input and output. */
  abstract fun createCommandLine(): List<String>

  abstract fun isSupported(file: VirtualFile): Boolean

  abstract fun getLanguageId(file: VirtualFile): String

  open val initializationOptions: Any? = null

  open val clientConfiguration = ClientConfiguration()

  open val clientCustomization = ClientCustomization()

  open val workspaceFolders: WorkspaceFolderProvider = WorkspaceFolderProvider.ProjectBaseFolder
}

/** The client's settings for a server: `workspace/configuration` answers from them, and a change goes to the listeners. */
open class ClientConfiguration(settings: JsonObject = JsonObject()) {
  private val listeners = CopyOnWriteArrayList<(JsonObject) -> Unit>()

  var settings: JsonObject = settings
    set(value) {
      field = value
      listeners.forEach { it(value) }
    }

  /** The settings' value at the item's dotted section (all of them without one), JsonNull where there is none. */
  open fun getConfigurationValue(item: ConfigurationItem): JsonElement {
    var value: JsonElement = settings
    for (key in item.section?.takeIf { it.isNotEmpty() }?.split('.').orEmpty()) {
      value = (value as? JsonObject)?.get(key) ?: return JsonNull.INSTANCE
    }
    return value
  }

  /** [listener] gets the new settings at each change, until [disposable] is disposed. */
  fun addConfigurationListener(disposable: Disposable, listener: (JsonObject) -> Unit) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }
}

fun interface WorkspaceFolderProvider {
  fun findWorkspaceFolders(project: Project): List<VirtualFile>

  companion object {
    val ProjectBaseFolder = WorkspaceFolderProvider { project -> listOfNotNull(LocalFileSystem.getInstance().findFileByPath(project.basePath)) }
  }
}

/** Gets what the servers log (`window/logMessage`, `$/logTrace`). */
interface LanguageServerLogMessageListener {
  fun logMessage(params: MessageParams) {}

  fun logTraceMessage(params: LogTraceParams) {}

  companion object {
    val TOPIC = Topic("language server log", LanguageServerLogMessageListener::class.java)
  }
}
