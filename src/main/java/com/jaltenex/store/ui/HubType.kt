/*
 * Pairs each font weight with its font resource and builds one FontFamily from those pairs on
 * first use.
 */
package com.jaltenex.store.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.jaltenex.store.R

/** Vazirmatn font faces. Weight→file, ascending. */
object HubType {
    val vazirmatnFaces: List<Pair<Int, Int>> = listOf(
        400 to R.font.vazirmatn_regular,
        500 to R.font.vazirmatn_medium,
        600 to R.font.vazirmatn_semibold,
        700 to R.font.vazirmatn_bold,
    )
    /**
     * lazy builds the family on the first read and then returns that same instance on every later
     * read.
     */
    val vazirmatn: FontFamily by lazy {
        FontFamily(vazirmatnFaces.map { (w, r) -> Font(r, FontWeight(w)) })
    }
}
