package com.jaltenex.store.ui

/**
 * Semantic colour roles as ARGB values. A palette, not a theme.
 */
data class HubPalette(
    val bgPrimary: Long,
    val bgSecondary: Long,
    val textPrimary: Long,
    val textSecondary: Long,
    val textTertiary: Long,
    val textQuaternary: Long,
    val borderSecondary: Long,
    val inputBorder: Long,
    val brandSolid: Long,
    val textWhite: Long,
    val error: Long,
    val badgeBrandBg: Long,
    val badgeBrandText: Long,
    val badgeBrandBorder: Long,
    val devLabelBg: Long,
    val featuredBg: Long,
)
