package dev.j_a.ide.lsp4j

/** The logger category of what runs guarded, its failures logged rather than thrown. */
object RunSafely
