// Stand-in of the IntelliJ platform (the host, which no registry here serves): something that frees what it holds.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
