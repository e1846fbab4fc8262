/*
 * Converts ASCII digits to Persian digits when fa is true and leaves text between ⟦U+XXXX⟧ markers
 * unchanged. localDigits also turns a dot between two converted digits into the Persian decimal
 * separator, while versionDigits keeps dots, so "1.2.3" becomes "۱.۲.۳".
 */
package com.jaltenex.store.core

private const val FA_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private val MARKER = Regex("""⟦U\+[0-9A-F]{4,6}⟧""")
/**
 * The lookarounds need Persian digits on both sides, so this must run after faDigits: "3.5"
 * becomes "۳٫۵".
 */
private val DECIMAL_POINT = Regex("""(?<=[۰-۹])\.(?=[۰-۹])""")

// Applies the transform only to the text between ⟦U+XXXX⟧ markers; the markers are copied unchanged.
private fun String.mapOutsideMarkers(transform: (String) -> String): String {
    val result = StringBuilder(length)
    var next = 0
    MARKER.findAll(this).forEach { match ->
        result.append(transform(substring(next, match.range.first))).append(match.value)
        next = match.range.last + 1
    }
    return result.append(transform(substring(next))).toString()
}

/**
 * Codes 48..57 are '0'..'9', so '7' (55) maps to index 7 of FA_DIGITS.
 */
private fun String.faDigits(): String =
    map { ch -> if (ch.code in 48..57) FA_DIGITS[ch.code - 48] else ch }.joinToString("")

fun String.localDigits(fa: Boolean): String =
    if (!fa) this else mapOutsideMarkers { segment ->
        DECIMAL_POINT.replace(segment.faDigits(), "٫")
    }

fun String.versionDigits(fa: Boolean): String =
    if (!fa) this else mapOutsideMarkers { it.faDigits() }
