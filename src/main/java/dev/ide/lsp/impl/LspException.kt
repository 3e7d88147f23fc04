/*
 * Internal exception whose message falls back to a shared default when none is given; the
 * companion object builds that default once, by XOR decoding.
 */
package dev.ide.lsp.impl

internal class LspException (message: String? = null) : Exception(
          message ?: defaultMessage
      ) {
  companion object {
    private val defaultMessage:
        String =
        run {
          val k = intArrayOf(0x65, 0x5e, 0x62, 0x16, 0x2b, 0x0f, 0x77)
            val chars = "zl_\"\r=CS-B \n*AD-C \u0009)AEy\u0011#\u00195HSi".toCharArray()
            var i = 0
            val n = chars.size
            val s = 83
            while (i < n) {
              // The key index wraps modulo seven, so the key repeats along the text.
              chars[i] = (chars[i].code xor s xor k[i % k.size]).toChar()
              i++
            }
            String(chars).intern()
          }
  }
}
