/*
 * Renders the evidence part of a catalogue page with Compose: category filter chips, a heading
 * with loading, unavailable or loaded states, badge rows, a capped findings list and a screenshot
 * strip. EvidenceSection picks a branch from EvidenceState and hands loaded data to EvidenceRows,
 * which builds its rows through badgeRows and emptyFindings. evidenceFormat is rebuilt only when
 * the language changes and is shared by EvidenceRows and scannedText for dates and numbers.
 * Screenshots draws nothing unless a MediaClient has been provided through LocalMedia higher in
 * the tree.
 */
package com.jaltenex.store.ui

import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.icu.util.ULocale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits
import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.CatalogueCategory
import com.jaltenex.store.data.Evidence
import com.jaltenex.store.data.MediaClient
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date

/** Number of findings listed before the "more" line. */
private const val MAX_FINDINGS_SHOWN = 10

/** Media client for screenshots; when absent, [Screenshots] renders nothing. */
val LocalMedia = staticCompositionLocalOf<MediaClient?> { null }

/**
 * Date rendering for the current language: Persian calendar and digits in Farsi,
 * Gregorian `yyyy-MM-dd` otherwise. Dates are formatted in UTC.
 */
@Composable
fun evidenceFormat(): EvidenceFormat {
    // The language is read outside remember and used as its key, so switching between Farsi and
    // another language builds a new formatter, while recompositions in the same language reuse the
    // cached one.
    val fa = isFa()
    return remember(fa) {
        val pattern = if (fa) "yyyy/MM/dd" else "yyyy-MM-dd"
        val locale = ULocale(if (fa) "fa_IR@calendar=persian" else "en")

        // A new SimpleDateFormat is built on every call rather than shared, and digits are
        // converted by localDigits only after formatting, so the Persian calendar pattern is
        // applied before Farsi digits replace the ASCII ones.
        fun fmt(date: Date, utc: Boolean): String {
            val sdf = SimpleDateFormat(pattern, locale)
            if (utc) sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(date).localDigits(fa)
        }
        // instant formats in the formatter's default time zone, while date places a calendar
        // date at midnight UTC and formats it in UTC too, so the printed day matches the stored
        // date; in a zone west of UTC, midnight UTC would otherwise print as the previous day.
        EvidenceFormat(
            fa = fa,
            instant = { i -> fmt(Date.from(i), false) },
            date = { t -> fmt(Date.from(t.atStartOfDay().toInstant(ZoneOffset.UTC)), true) },
        )
    }
}

/** One tone pill — colour plus always a text label (colour is never the sole cue). */
@Composable
fun TonePill(text: String, tone: Tone, modifier: Modifier = Modifier) {
    // Colours come from the tone and the current dark or light theme, so the same tone can look
    // different across themes while the label text stays the same.
    val c = HubTokens.tone(tone, isSystemInDarkTheme())
    Text(
        text,
        modifier
            .background(Color(c.bg), RoundedCornerShape(12.dp))
            .border(1.dp, Color(c.border), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color(c.text),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Category filter chips in a horizontally scrolling row. The row carries one accessible
 * group label ("Categories") so a screen-reader user knows what the chips mean.
 */
@Composable
fun CategoryPills(
    categories: List<CatalogueCategory>,
    selected: String?,
    pick: (String?) -> Unit,
) {
    // With no categories the whole row is skipped, including the "All" chip, so an empty catalogue
    // shows no filter at all.
    if (categories.isEmpty()) return
    val fa = isFa()
    val palette = LocalPalette.current
    val groupLabel = stringResource(R.string.categories)
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .selectableGroup()
            .testTag("categories")
            .semantics { contentDescription = groupLabel },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The "All" entry carries a null value, so a null selection marks it selected and tapping
        // it calls pick(null); the cast to String? lets both kinds of entry share one list type.
        val all: List<Pair<String?, String>> = listOf(null to stringResource(R.string.category_all)) +
            categories.map { c -> c.category as String? to categoryLabel(c.category, fa) }
        // Selection is a plain equality test, so a selected value that matches no category leaves
        // every chip unselected.
        all.forEach { (value, label) ->
            val isSelected = value == selected
            FilterChip(
                selected = isSelected,
                onClick = { pick(value) },
                label = { Text(label) },
                modifier = Modifier.testTag("category_${value ?: "all"}"),
                shape = RoundedCornerShape(9999.dp),
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = Color(palette.textSecondary),
                    selectedContainerColor = Color(palette.badgeBrandBg),
                    selectedLabelColor = Color(palette.badgeBrandText),
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = Color(palette.borderSecondary),
                    selectedBorderColor = Color(palette.badgeBrandBorder),
                ),
            )
        }
    }
}

/**
 * Shows the badges heading and then exactly one state: a loading line, a warning pill with an
 * optional code and a retry button, or the loaded evidence rows.
 */
@Composable
fun EvidenceSection(state: EvidenceState, retry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().testTag("evidence"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.badges_title),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        when (state) {
            EvidenceState.Loading -> Text(
                stringResource(R.string.evidence_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            is EvidenceState.Unavailable -> {
                // Fixed copy; only the optional code is shown, never a raw error.
                TonePill(
                    stringResource(R.string.evidence_down),
                    Tone.WARNING,
                    Modifier.testTag("evidence_down").semantics { liveRegion = LiveRegionMode.Polite },
                )
                // Only the code is shown, wrapped by isolated, so a Latin token keeps its order
                // inside a right-to-left sentence.
                if (state.code != null) {
                    // The code is an LTR token; isolate it so BiDi does not reorder it
                    // inside an RTL sentence.
                    Text(
                        stringResource(R.string.error_code, state.code.isolated()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The 48dp minimum height keeps the retry button large enough to tap reliably even
                // when its label is short.
                SecondaryButton(
                    onClick = retry,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("retry_evidence"),
                ) { Text(stringResource(R.string.retry)) }
            }
            is EvidenceState.Loaded -> EvidenceRows(state.evidence)
        }
    }
}

/**
 * Lists one block per badge row, then the findings heading with either an empty-state message or
 * up to MAX_FINDINGS_SHOWN rows, and finally a "more" line when the total exceeds what is shown.
 */
@Composable
private fun EvidenceRows(evidence: Evidence) {
    val format = evidenceFormat()
    val devBadge = stringResource(R.string.dev_badge)
    Text(
        stringResource(R.string.badges_note),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Rows come from badgeRows, which also receives the format; each row's id and tone name form
    // the test tags below.
    badgeRows(evidence, format).forEach { row ->
        // `mergeDescendants` so the pill, facts and limits read as one accessible element.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .testTag("badge_${row.id}")
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Developer rows get the localized developer badge in front of their label, for
            // example "dev · label", so the pill itself marks them.
            TonePill(
                if (row.dev) "$devBadge · ${row.label}" else row.label,
                row.tone,
                Modifier.testTag("badge_${row.id}_${row.tone.name.lowercase()}"),
            )
            row.facts.forEach { fact ->
                Text(
                    fact,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            row.limits.forEach { limit ->
                Text(limit, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    Text(stringResource(R.string.findings_title), Modifier.padding(top = 8.dp).semantics { heading() }, style = MaterialTheme.typography.titleMedium)
    // An empty list is not enough to decide the message; emptyFindings tells an incomplete scan, a
    // scan with zero findings and a missing result apart.
    if (evidence.findings.isEmpty()) {
        // "0 reported" and "no result" are never the same message.
        val empty = emptyFindings(evidence)
        // The when is exhaustive over EmptyFindings, so adding a value there fails compilation
        // here until it gets a string.
        val findingsText = when (empty) {
            EmptyFindings.INCOMPLETE -> R.string.findings_incomplete
            EmptyFindings.REPORTED -> R.string.findings_none
            EmptyFindings.NO_RESULT -> R.string.findings_no_result
        }
        Text(
            stringResource(findingsText),
            Modifier.testTag("findings_${empty.name.lowercase()}"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // Severity and rule id are LTR tokens embedded in a localized sentence; isolate them.
        evidence.findings.take(MAX_FINDINGS_SHOWN).forEach { f ->
            Text(
                stringResource(R.string.finding_row, f.severity.isolated(), f.ruleId.isolated()),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // shown is computed as a Long to compare with findingsTotal; with 25 findings listed and a
    // total of 40, shown is 10 and the line reads 10 of 40, while 3 listed with a total of 3
    // prints no line.
    val shown = minOf(evidence.findings.size.toLong(), MAX_FINDINGS_SHOWN.toLong())
    // The line also appears when the list is shorter than the total, for example 4 listed against
    // a total of 9.
    if (evidence.findingsTotal > shown) {
        // A total of Long.MAX_VALUE is printed as "?" instead of a number, so it reads as an
        // unknown count; other counts go through format.n for local digits.
        Text(
            stringResource(
                R.string.findings_more,
                format.n(shown),
                if (evidence.findingsTotal == Long.MAX_VALUE) "?" else format.n(evidence.findingsTotal),
            ),
            Modifier.testTag("findings_more"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Horizontally scrolling screenshot strip: fixed aspect-fit frames with optional alt text
 * and caption.
 */
@Composable
fun Screenshots(packageId: String, shots: List<Evidence.Screenshot>) {
    // Without a media client, or with no screenshots, the function returns before any layout, so
    // no empty strip takes up space.
    val media = LocalMedia.current ?: return
    if (shots.isEmpty()) return
    val fa = isFa()
    // CatalogueImage takes the decode width in pixels.
    val widthPx = with(LocalDensity.current) { 360.dp.roundToPx() }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("screenshots"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        shots.forEachIndexed { index: Int, shot: Evidence.Screenshot ->
            val alt = pick(fa, shot.altFa, shot.altEn)
            // pickWithLanguage returns the text together with the language it came from, which the
            // caption below uses for its direction.
            val caption = pickWithLanguage(fa, shot.captionFa, shot.captionEn)
            Column(
                Modifier.width(160.dp).testTag("shot_$index"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // One frame modifier is shared by the image and its placeholder, so both fill the
                // same 200dp box and the strip does not shift when loading ends.
                val frame = Modifier.height(200.dp).fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                // The screenshot's sha256 digest and the package id identify the image that
                // CatalogueImage loads through the media client.
                CatalogueImage(
                    media = media,
                    packageId = packageId,
                    sha256 = shot.sha256,
                    targetPx = widthPx,
                    modifier = frame,
                    scale = ContentScale.Fit,
                    contentDescription = alt,
                    fallback = {
                        Box(if (alt == null) frame.clearAndSetSemantics { } else frame.semantics { contentDescription = alt })
                    },
                )
                // Captions keep the text direction of the language they were picked in.
                caption?.let {
                    // Direction is set from the picked language, not the app's layout, so an
                    // English fallback caption stays left-to-right inside a Farsi screen.
                    Text(
                        it.text,
                        Modifier.fillMaxWidth().testTag("shot_caption_$index"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(
                            textDirection = if (it.fa) TextDirection.Rtl else TextDirection.Ltr,
                        ),
                    )
                }
            }
        }
    }
}

/** Localized "scanned" badge text for a version and scan time. */
@Composable
fun scannedText(versionName: String, at: Instant): String =
    // Isolate the version after digit conversion so its punctuation stays in place
    // inside an RTL sentence.
    stringResource(R.string.scanned_badge, versionName.versionDigits(isFa()).isolated(), evidenceFormat().instant(at))
