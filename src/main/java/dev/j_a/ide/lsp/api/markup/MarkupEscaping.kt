package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
  /** [text] with the characters that HTML gives a meaning to written as entities. */
  @JvmStatic
  fun escapeForHtml(text: String): String = buildString {
    for (c in text) {
      when (c) {
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '&' -> append("&amp;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(c)
      }
    }
  }
}
