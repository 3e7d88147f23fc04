package dev.j_a.ide.lsp.api.features.rename

/** A rename that tests can run without dialogs. */
interface TestableRenamer {
  fun performRename(newName: String)
}
