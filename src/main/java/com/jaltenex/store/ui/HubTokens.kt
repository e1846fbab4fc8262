/*
 * Holds the light and dark palettes, picks status badge colours by tone and mode, and computes
 * WCAG contrast ratios. contrast builds on lum, which weights the linearised red, green and blue
 * values that channel reads out of an ARGB Long; the alpha byte is ignored throughout.
 */
package com.jaltenex.store.ui

/** Colour tokens as ARGB values. */
object HubTokens {
    // Light mode
    val Light = HubPalette(
        bgPrimary = 0xFFFFFFFF, bgSecondary = 0xFFFAFAFA,
        textPrimary = 0xFF171717, textSecondary = 0xFF404040,
        textTertiary = 0xFF525252, textQuaternary = 0xFF737373,
        borderSecondary = 0xFFE5E5E5, inputBorder = 0xFF737373,
        brandSolid = 0xFF7F56D9, textWhite = 0xFFFFFFFF,
        error = 0xFFD92D20,
        badgeBrandBg = 0xFFF9F5FF, badgeBrandText = 0xFF6941C6,
        badgeBrandBorder = 0xFFE9D7FE, devLabelBg = 0xFFB54708,
        featuredBg = 0xFFF9F5FF,
    )
    // Dark mode
    val Dark = HubPalette(
        bgPrimary = 0xFF0A0A0A, bgSecondary = 0xFF171717,
        textPrimary = 0xFFFAFAFA, textSecondary = 0xFFD4D4D4,
        textTertiary = 0xFFA3A3A3, textQuaternary = 0xFFA3A3A3,
        borderSecondary = 0xFF262626, inputBorder = 0xFFA3A3A3,
        brandSolid = 0xFF7F56D9, textWhite = 0xFFFFFFFF,
        error = 0xFFF97066,
        badgeBrandBg = 0xFF2C1C5F, badgeBrandText = 0xFFD6BBFB,
        badgeBrandBorder = 0xFF53389E, devLabelBg = 0xFFB54708,
        featuredBg = 0xFF171717,
    )

    // Status badge colours: background, border, text.
    fun tone(t: Tone, dark: Boolean): BadgeColours = if (dark) {
        // In dark mode each tone has fixed background, border and text values, except BRAND, which
        // reads the Dark palette so the badge follows any change to its brand roles.
        when (t) {
            Tone.SUCCESS -> BadgeColours(0xFF053321, 0xFF085D3A, 0xFF75E0A7)
            Tone.WARNING -> BadgeColours(0xFF4E1D09, 0xFF93370D, 0xFFFEC84B)
            Tone.ERROR -> BadgeColours(0xFF55160C, 0xFF912018, 0xFFFDA29B)
            Tone.GRAY -> BadgeColours(0xFF171717, 0xFF404040, 0xFFD4D4D4)
            Tone.BRAND -> BadgeColours(
                Dark.badgeBrandBg,
                Dark.badgeBrandBorder,
                Dark.badgeBrandText,
            )
        }
    } else {
        // Light mode mirrors the dark branch; BRAND again takes its three colours from the Light
        // palette.
        when (t) {
            Tone.SUCCESS -> BadgeColours(0xFFECFDF3, 0xFFABEFC6, 0xFF067647)
            Tone.WARNING -> BadgeColours(0xFFFFFAEB, 0xFFFEDF89, 0xFFB54708)
            Tone.ERROR -> BadgeColours(0xFFFEF3F2, 0xFFFECDCA, 0xFFB42318)
            Tone.GRAY -> BadgeColours(0xFFFAFAFA, 0xFFE5E5E5, 0xFF404040)
            Tone.BRAND -> BadgeColours(
                Light.badgeBrandBg,
                Light.badgeBrandBorder,
                Light.badgeBrandText,
            )
        }
    }

    // ── A11y contrast gate (WCAG 2.x relative luminance) ──────────────────
    private fun channel(l: Long, shift: Int): Double {
        // Shift 16, 8 or 0 selects the red, green or blue byte, scaled to 0..1; the alpha byte is
        // never read.
        val c = ((l shr shift) and 0xFF) / 255.0
        // Converts sRGB to linear: low values scale linearly and the rest follow the power curve,
        // so c = 1.0 gives pow(1.0, 2.4) = 1.0.
        return if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }
    /**
     * Relative luminance in 0..1: white 0xFFFFFFFF gives 0.2126 + 0.7152 + 0.0722 = 1.0, and black
     * gives 0.
     */
    private fun lum(l: Long): Double =
        0.2126 * channel(l, 16) + 0.7152 * channel(l, 8) + 0.0722 * channel(l, 0)
    /** WCAG contrast ratio of two opaque ARGB colours, ≥1.0 (higher = more readable). */
    fun contrast(a: Long, b: Long): Double {
        val la = lum(a); val lb = lum(b)
        // Sorting puts the lighter colour on top, so the ratio is the same in either argument
        // order and never drops below 1.
        val (hi, lo) = listOf(la, lb).sortedDescending()
        // The 0.05 offsets keep the divisor above zero; white on black gives (1.0 + 0.05) / (0 +
        // 0.05) = 21, and two identical colours give 1.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** Solid error colour, the same as the light palette's error role. */
    const val errorSolid: Long = 0xFFD92D20
}
