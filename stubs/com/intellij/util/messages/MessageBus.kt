// Stand-in of the IntelliJ platform (the host, which no registry here serves): topics and a message bus that delivers each call
// of a publisher to every subscriber of its topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus internal constructor(private val owner: Disposable) {
  private val subscribers = CopyOnWriteArrayList<Triple<Topic<*>, Any, MessageBusConnection>>()

  fun connect(parentDisposable: Disposable = owner): MessageBusConnection {
    val connection = MessageBusConnection()
    Disposer.register(parentDisposable, connection)
    return connection
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      for ((subscribed, handler) in subscribers) {
        if (subscribed !== topic) continue
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
    return topic.listenerClass.cast(proxy)
  }

  inner class MessageBusConnection internal constructor() : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscribers.add(Triple(topic, handler, this))
    }

    override fun dispose() {
      subscribers.removeIf { it.third === this }
    }
  }
}
