// Stand-in of the IntelliJ platform (the host, which no registry here serves): a logger that prints to standard error;
// debug messages only for the categories that the system property idea.log.debug.categories names.
package com.intellij.openapi.diagnostic

import java.util.concurrent.ConcurrentHashMap

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean
    get() = System.getProperty("idea.log.debug.categories").orEmpty().split(',').any { it.isNotEmpty() && category.startsWith(it) }

  fun debug(message: String) {
    if (isDebugEnabled) print("DEBUG", message, null)
  }

  fun info(message: String) = print("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = print("WARN", message, t)

  fun error(message: String, t: Throwable? = null) = print("ERROR", message, t)

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$category] $message")
    t?.printStackTrace()
  }

  companion object {
    private val loggers = ConcurrentHashMap<String, Logger>()

    @JvmStatic
    fun getInstance(category: String): Logger = loggers.computeIfAbsent(category, ::Logger)

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
  }
}
