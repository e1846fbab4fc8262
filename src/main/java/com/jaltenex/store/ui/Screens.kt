package com.jaltenex.store.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits

/**
 * Static local: components outside StoreApp's provider get the light palette, and changing the
 * provided palette recomposes the whole subtree under it.
 */
val LocalPalette: ProvidableCompositionLocal<HubPalette> = staticCompositionLocalOf { HubTokens.light }

/** Token-derived Material scheme, mapped from the palette. */
fun HubPalette.scheme(dark: Boolean): ColorScheme {
    // Starting from Material's light or dark default keeps every role not mapped below consistent
    // with the chosen mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = Color(brandSolid), onPrimary = Color(textWhite),
        background = Color(bgPrimary), onBackground = Color(textPrimary),
        surface = Color(bgPrimary), onSurface = Color(textPrimary),
        surfaceVariant = Color(bgSecondary), onSurfaceVariant = Color(textTertiary),
        error = Color(error), outline = Color(inputBorder), outlineVariant = Color(borderSecondary),
    )
}

/** Text-style link button in the brand badge colour. */
@Composable
fun LinkButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The colour comes from LocalPalette, so it follows dark mode only under StoreApp's provider.
    TextButton(
        onClick = onClick, modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = Color(LocalPalette.current.badgeBrandText)),
        content = content,
    )
}

/** Outlined secondary action button. */
@Composable
fun SecondaryButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(
        onClick = onClick, modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(LocalPalette.current.textSecondary)),
        content = content,
    )
}

/** Inside Persian sentences, isolates the run so it keeps its own base direction. */
fun String.isolated(): String = "\u2068$this\u2069"

/** Shortens long identifiers to their head and tail. */
private fun String.short_(): String = if (length > 16) take(8) + "\u2026" + takeLast(4) else this

/** True when the UI locale is Persian. */
@Composable
fun isFa(): Boolean = LocalConfiguration.current.locales[0].language == "fa"

/** Localised size label, in KB or MB. */
@Composable
fun sizeText(bytes: Long): String {
    val amount = sizeAmount(bytes)
    return stringResource(
        if (amount.kb) R.string.size_kb else R.string.size_mb,
        localDigits(amount.amount, isFa()),
    )
}

/**
 * Root composable: builds typography and palette for the current locale and dark mode, then hosts
 * the store content.
 */
@Composable
fun StoreApp(
    vm: StoreViewModel,
    toggleLanguage: () -> Unit,
    granted: Boolean,
    askNotify: () -> Unit,
    openPermission: () -> Unit,
    onValue: (String) -> Unit = {},
    onOther: (String) -> Unit = {},
) {
    // Persian text gets a taller line height and its own font family.
    val lineHeight = if (isFa()) 1.7f else 1.5f
    val family = if (isFa()) HubType.vazirmatn else FontFamily.Default
    // Line height scales with size, e.g. 16sp gives 27.2sp in Persian and 24sp otherwise.
    fun st(size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = family,
        lineHeight = (size * lineHeight).sp,
    )
    val typography = Typography(
        titleLarge = st(20, FontWeight.SemiBold),
        titleMedium = st(16, FontWeight.SemiBold),
        bodyLarge = st(16),
        bodyMedium = st(14),
        bodySmall = st(12),
        labelLarge = st(16, FontWeight.SemiBold),
    ).withFamily(family)
    // Palette and colour scheme come from the same flag, so colours read from LocalPalette always
    // match MaterialTheme's scheme.
    val dark = isSystemInDarkTheme()
    val palette = if (dark) HubTokens.dark else HubTokens.light
    // Provided outside MaterialTheme so the whole app tree, including the buttons above, sees the
    // same palette and media.
    CompositionLocalProvider(LocalPalette provides palette, LocalMedia provides vm.media) {
        MaterialTheme(colorScheme = palette.scheme(dark), typography = typography) {
            // Fills the screen with the scheme background so content never draws over an unthemed
            // window.
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                storeAppContent(vm, palette, onValue, onOther, openPermission, granted, askNotify, toggleLanguage)
            }
        }
    }
}
