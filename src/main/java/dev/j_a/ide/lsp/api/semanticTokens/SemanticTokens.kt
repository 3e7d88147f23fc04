package dev.j_a.ide.lsp.api.semanticTokens

/** The token types that LSP names. */
object SemanticTokenTypes {
  @JvmStatic
  fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The token modifiers that LSP names. */
object SemanticTokenModifiers {
  @JvmStatic
  fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}

private fun constants(names: Class<*>) = names.fields.map { it.get(null) as String }
