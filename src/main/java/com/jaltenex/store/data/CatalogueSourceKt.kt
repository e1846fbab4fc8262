@file:JvmName("CatalogueSourceKt")

package com.jaltenex.store.data

const val MAX_REPORT_DETAIL = 1000

/**
 * Strip what cannot be shown as text: control, format, line/paragraph
 * separator, surrogate, private-use and unassigned code points. The joiners
 * and direction marks 200C-200F are kept. Tabs become spaces, newlines stay.
 *
 * The result is trimmed and capped at [MAX_REPORT_DETAIL] chars without
 * splitting a surrogate pair; blank input gives null.
 */
fun cleanReportDetail(raw: String?): String? {
    if (raw == null) return null

    val kept = StringBuilder(raw.length)
    raw.codePoints().forEach { cp ->
        when (cp) {
            '\t'.code -> kept.append(' ')
            '\n'.code -> kept.appendCodePoint(cp)
            in 0x200C..0x200F -> kept.appendCodePoint(cp)
            else -> {
                // The type is checked per code point, so a valid surrogate pair counts as one
                // character; only unpaired halves get SURROGATE and are dropped.
                val type = Character.getType(cp)
                val unreadable = type == Character.CONTROL.toInt() ||
                    type == Character.FORMAT.toInt() ||
                    type == Character.LINE_SEPARATOR.toInt() ||
                    type == Character.PARAGRAPH_SEPARATOR.toInt() ||
                    type == Character.PRIVATE_USE.toInt() ||
                    type == Character.SURROGATE.toInt() ||
                    type == Character.UNASSIGNED.toInt()
                if (!unreadable) kept.appendCodePoint(cp)
            }
        }
    }

    var text = kept.toString().trim()
    if (text.length > MAX_REPORT_DETAIL) {
        // Cut one char earlier rather than leave a lone high surrogate.
        val end = if (Character.isHighSurrogate(text[MAX_REPORT_DETAIL - 1])) {
            MAX_REPORT_DETAIL - 1
        } else {
            MAX_REPORT_DETAIL
        }
        // Trim again, since the cut may end on spaces.
        text = text.substring(0, end).trim()
    }
    return text.ifEmpty { null }
}
