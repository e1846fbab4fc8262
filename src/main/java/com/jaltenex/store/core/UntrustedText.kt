package com.jaltenex.store.core

/**
 * Untrusted text neutralisation.
 *
 * Invisible, control, format and separator characters are escaped in place with a
 * visible `⟦U+XXXX⟧` marker so a human reviewer sees them; everything else passes
 * through untouched.
 */
object UntrustedText {

    /**
     * Zero-width non-joiner.
     */
    private const val ZWNJ = 0x200C

    /**
     * Null, at either end of the string, counts as not Arabic.
     */
    private fun isArabic(cp: Int?) =
        cp != null && Character.UnicodeScript.of(cp) == Character.UnicodeScript.ARABIC

    /**
     * `true` when [cp] must be surfaced to a reviewer rather than let through silently.
     */
    private fun suspect(cp: Int, before: Int?, after: Int?): Boolean = when {
        // Newline and tab are control characters but pass through.
        cp == '\n'.code || cp == '\t'.code -> false
        // ZWNJ joins Arabic shaping and is legitimate only there.
        cp == ZWNJ -> !isArabic(before) || !isArabic(after)
        // Hangul fillers and the U+2060 block render as nothing or as blanks.
        cp == 0x115F || cp == 0x1160 || cp in 0x2060 until 0x2070 || cp == 0x3164 || cp == 0xFFA0 -> true
        else -> when (Character.getType(cp).toByte()) {
            // Character.getType returns an Int, and the category constants are Bytes.
            Character.CONTROL, Character.FORMAT,
            Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> true
            else -> false
        }
    }

    /**
     * Make [s] safe to show a human: suspect code points are escaped as a visible
     * `⟦U+XXXX⟧` marker, everything else passes through untouched.
     */
    fun neutralise(s: String): String {
        val cps = s.codePoints().toArray()
        val out = StringBuilder(s.length)
        for (i in cps.indices) {
            val cp = cps[i]
            val before = cps.getOrNull(i - 1)
            val after = cps.getOrNull(i + 1)
            if (suspect(cp, before, after)) {
                out.append("⟦U+")
                    .append(cp.toString(16).uppercase().padStart(4, '0'))
                    .append('⟧')
            } else {
                out.appendCodePoint(cp)
            }
        }
        return out.toString()
    }
}
