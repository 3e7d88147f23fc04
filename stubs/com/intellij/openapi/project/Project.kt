// Stand-in of the IntelliJ platform (the host, which no registry here serves): a project is a folder; it holds its message bus
// and its services (one instance per class), and disposes them when it is closed.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.nio.file.Path

class Project internal constructor(val basePath: String) : Disposable {
  val name: String
    get() = Path.of(basePath).fileName.toString()

  val messageBus = MessageBus(this)

  @Volatile
  var isDisposed = false
    private set

  private val services = HashMap<Class<*>, Any>()

  /** The implementation that a plugin.xml names for [serviceClass] (projectService), else the class itself. */
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = PluginDescriptors.extensions
      .firstOrNull { it.first == "com.intellij.projectService" && it.second["serviceInterface"] == serviceClass.name }
      ?.let { Class.forName(it.second["serviceImplementation"]) } ?: serviceClass
    val constructor = implementation.declaredConstructors.first()
    constructor.isAccessible = true
    val service = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
    services[serviceClass] = service
    if (service is Disposable) Disposer.register(this, service)
    return serviceClass.cast(service)
  }

  override fun dispose() {
    isDisposed = true
  }
}

object ProjectManager {
  @JvmStatic
  fun getInstance() = this

  fun loadAndOpenProject(path: String): Project = Project(Path.of(path).toAbsolutePath().normalize().toString())

  fun closeAndDispose(project: Project): Boolean {
    Disposer.dispose(project)
    return true
  }
}

/** Marks what works while indexes are built; the stand-in has no indexes. */
interface DumbAware
