/*
 * Renders suspended apps in two forms: a full-screen detail view and a list section of tappable
 * rows that hands the chosen app to the caller. Both forms share the same helpers: a title that
 * falls back to the package id, a version line, a one-letter tile, and a suspension date. Each
 * time they compose, they pick the Persian or English copy and digits from isFa(). The detail
 * screen sends both system back and its back link to close, and leaves the uninstall and details
 * actions to the caller.
 */
package com.jaltenex.store.ui

import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits
import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.SuspendedApp
import java.time.Instant
import java.util.Date

/**
 * Formats an instant as a calendar day. When isFa() is true it uses the Persian calendar with
 * slashes (yyyy/MM/dd); otherwise it uses the Gregorian calendar in English with dashes
 * (yyyy-MM-dd). The day comes from the formatter's default time zone, so it can differ from the
 * UTC date of the same instant.
 */
@Composable
fun suspendedDateText(at: Instant): String {
    // Read before remember so the language is part of the cache key. A language change then
    // rebuilds the string instead of reusing the old format.
    val fa = isFa()
    return remember(at, fa) {
        SimpleDateFormat(
            if (fa) "yyyy/MM/dd" else "yyyy-MM-dd",
            if (fa) ULocale("fa_IR@calendar=persian") else ULocale.ENGLISH
        ).format(Date.from(at))
    }
}

/**
 * Shows the app title when it is present, and the package id when the title is null.
 */
@Composable
fun SuspendedApp.displayTitle() = title ?: packageId

/**
 * Prefers versionName and falls back to the installed version's toString(). The result goes
 * through versionDigits and isolated() before it is put into the version_only string.
 */
@Composable
private fun versionText(app: SuspendedApp) = stringResource(
    R.string.version_only,
    (app.versionName ?: app.match.installedVersion.toString()).versionDigits(isFa()).isolated()
)

/**
 * Shows the first character of the display title on a primary-colored square. clearAndSetSemantics
 * removes the tile from accessibility, so the letter is not read out next to the full title. An
 * empty title leaves the tile blank.
 */
@Composable
private fun LetterTile(app: SuspendedApp, size: Int) {
    Box(
        Modifier.size(size.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)).clearAndSetSemantics {},
        contentAlignment = Alignment.Center
    ) { Text(app.displayTitle().take(1), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleLarge) }
}

@Composable
fun SuspendedScreen(app: SuspendedApp, close: () -> Unit, uninstall: () -> Unit, details: () -> Unit) {
    // System back calls the same close callback as the back link, so both ways out leave the
    // screen the same way.
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().testTag("suspended_${app.packageId}")) {
        Header(stringResource(R.string.suspended_header)) { LinkButton(close, Modifier.heightIn(min = 48.dp).testTag("suspended_back"), { Text(stringResource(R.string.back)) }) }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LetterTile(app, 64)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(app.displayTitle(), Modifier.testTag("suspended_title"), style = MaterialTheme.typography.titleLarge)
                    Text(versionText(app), Modifier.testTag("suspended_version"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // mergeDescendants makes the reason title, body and date one accessibility node. The
            // assertive live region makes accessibility services announce that node when its
            // content changes.
            Column(Modifier.testTag("suspended_reason").semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Assertive }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The heading semantics lets screen readers jump straight to the suspension
                // reason.
                Text(app.copy.run { if (isFa()) titleFa else titleEn }, Modifier.semantics { heading() }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(app.copy.run { if (isFa()) bodyFa else bodyEn }, color = Color(LocalPalette.current.textSecondary), style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.suspended_on, suspendedDateText(app.match.suspension.suspendedAt).localDigits(isFa()).isolated()),
                    Modifier.testTag("suspended_date"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(8.dp))
            // The uninstall action is the prominent one, drawn on the solid error color. Details
            // below it uses a secondary button.
            Button(onClick = uninstall, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("suspended_uninstall"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(HubTokens.errorSolid), contentColor = Color(LocalPalette.current.textWhite))
            ) { Text(stringResource(R.string.suspended_uninstall)) }
            SecondaryButton(details, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("suspended_details")) { Text(stringResource(R.string.suspended_more)) }
        }
    }
}

@Composable
fun SuspendedRows(list: List<SuspendedApp>, open: (SuspendedApp) -> Unit) {
    // An empty list draws nothing: no header and no closing divider.
    if (list.isEmpty()) return
    Text(
        stringResource(R.string.suspended_header),
        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp).semantics { heading() }.testTag("suspended_section"),
        style = MaterialTheme.typography.titleMedium
    )
    // remember, keyed on the app and open, returns the same click lambda until either changes.
    list.forEach { app ->
        Row(
            Modifier.fillMaxWidth().testTag("suspended_row_${app.packageId}").clickable(onClick = remember(app, open) { { open(app) } }).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LetterTile(app, 48)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(app.displayTitle(), style = MaterialTheme.typography.titleMedium)
                Text(versionText(app), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The localized reason title appears as an error-toned pill under the version
                // line.
                TonePill(app.copy.run { if (isFa()) titleFa else titleEn }, Tone.ERROR, Modifier.padding(top = 4.dp))
            }
        }
    }
    // A single divider follows the last row to close the section.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
