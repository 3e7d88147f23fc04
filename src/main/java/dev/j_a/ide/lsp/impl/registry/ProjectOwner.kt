package dev.j_a.ide.lsp.impl.registry

import com.intellij.openapi.project.Project

/** What belongs to a project. */
class ProjectOwner(val project: Project)
