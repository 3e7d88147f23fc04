// Stand-in of the IntelliJ platform (the host, which no registry here serves): extension points, read from the
// META-INF/plugin.xml files on the class path.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
  /** A new instance of each implementation that a plugin.xml lists for this point. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginDescriptors.extensions.filter { it.first == name }
      .map { Class.forName(it.second["implementation"]).getDeclaredConstructor().newInstance() as T }
}

object PluginDescriptors {
  /** Each extension's qualified name, with its attributes. */
  val extensions: List<Pair<String, Map<String, String>>> by lazy {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val lists = document.getElementsByTagName("extensions")
      (0 until lists.length).flatMap { index ->
        val list = lists.item(index) as Element
        val children = list.childNodes
        (0 until children.length).mapNotNull { children.item(it) as? Element }.map { element ->
          val attributes = element.attributes
          list.getAttribute("defaultExtensionNs") + "." + element.tagName to
            (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
        }
      }
    }
  }
}
