/*
 * Answers whether a server supports a feature from two sources: the capabilities it returned from
 * initialize and the registrations it made later, kept by id. A registration counts only when its
 * method is the feature's, its options satisfy the feature and its document selector admits the
 * file.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerDocumentUriProvider
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.Unregistration
import java.net.URI
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap

class DefaultServerCapabilitiesStore(private val gson: Gson, private val uriProvider: ServerDocumentUriProvider) : ServerCapabilitiesStore {
  @Volatile
  override var serverCapabilities: ServerCapabilities? = null

  private val registrations = ConcurrentHashMap<String, Registration>()

  override fun register(registration: Registration) {
    // A second registration with the same id replaces the first.
    registrations[registration.id] = registration
  }

  override fun unregister(unregistration: Unregistration) {
    // An unknown id is ignored.
    registrations.remove(unregistration.id)
  }

  override fun isSupported(file: VirtualFile?, languageId: String?, feature: ServerFeature): Boolean =
    serverCapabilities?.let(feature.isDeclared) == true ||
      registrations.values.any { it.method == feature.method && isRegisteredFor(it, file, languageId, feature) }

  /** Whether the registration's options suit [feature] and their document selector (none: every file) takes [file]. */
  private fun isRegisteredFor(registration: Registration, file: VirtualFile?, languageId: String?, feature: ServerFeature): Boolean {
    // registerOptions can be any object, and converting it to a JSON tree gives one form to check;
    // null or a non-object becomes an empty object.
    val options = gson.toJsonTree(registration.registerOptions) as? JsonObject ?: JsonObject()
    if (!feature.isRegisteredWith(options)) return false
    val selector = gson.fromJson(options, TextDocumentRegistrationOptions::class.java).documentSelector
    if (selector == null || file == null) return true
    val scheme = URI(uriProvider.uriFromClient(file).serverUri).scheme
    return selector.any { filter ->
      (filter.language == null || filter.language == languageId) &&
        (filter.scheme == null || filter.scheme == scheme) &&
        (filter.pattern == null || FileSystems.getDefault().getPathMatcher("glob:" + filter.pattern).matches(file.toNioPath()))
    }
  }
}
