// Stand-in of the IntelliJ platform (the host, which no registry here serves): the tree of disposables; disposing one
// disposes its children first, the last registered first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) { children.getOrPut(parent, ::ArrayList).add(child) }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val own = synchronized(this) {
      children.values.forEach { it.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    own.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
