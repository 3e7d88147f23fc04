// Stand-in of the IntelliJ platform (the host, which no registry here serves): project services.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
