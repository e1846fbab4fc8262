/*
 * The listing sections of an app's page: header, cost line, key facts, about, tags, what's new,
 * permissions, privacy, technical details, support, how to install and similar apps. The text
 * comes from the listing as ListingRows formats it; every section drops what the listing leaves
 * out rather than showing it blank.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits
import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.AppDetail
import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.Evidence
import com.jaltenex.store.data.Listing

/** Lines of About shown before "Read more". */
private const val ABOUT_LINES = 6

/** The page's text direction: right-to-left when the layout is. */
@Composable
fun pageDirection(): TextDirection =
    if (LocalLayoutDirection.current == LayoutDirection.Rtl) TextDirection.Rtl else TextDirection.Ltr

/** A title and body centred across the width, found by [tag]. */
@Composable
fun CenteredMessage(title: String, body: String, tag: String) {
    // The test tag sits on the whole column, so a test finds title and body together; the 24dp
    // padding keeps both off the edges.
    Column(
        Modifier.fillMaxWidth().padding(24.dp).testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the title is marked as a heading, so accessibility services can jump to it while
        // the body is read as ordinary text.
        Text(
            title,
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** A section heading on the app page. */
@Composable
fun SectionTitle(text: String) {
    // The 8dp top padding separates a section from the content above it, and the heading semantics
    // let accessibility services move from section to section.
    Text(
        text,
        Modifier.padding(top = 8.dp).semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

/** One label and its value on a line; label and value are read together. */
@Composable
private fun FactRow(label: String, value: String, tag: String) {
    // mergeDescendants with an empty block turns the label and value into one accessibility node,
    // so they are announced as a single item.
    Row(
        Modifier.fillMaxWidth().testTag(tag).semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        // The value is measured first at its natural width, and weight(1f) gives the label
        // whatever width remains, which pushes the value to the trailing edge.
        Text(
            label,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The fixed 12dp gap keeps the value apart from the label even when the label fills all of
        // its share.
        Spacer(Modifier.width(12.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The app's tile, title, publisher (with the verified mark) and tagline. */
@Composable
fun ListingHeader(app: CatalogueApp, tagline: String?, verified: Boolean) {
    // The tile and the text column sit side by side, centred vertically against each other.
    Row(Modifier.fillMaxWidth().testTag("listing_header"), verticalAlignment = Alignment.CenterVertically) {
        AppTile(app, 64)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all width left after the tile and the 16dp spacer, so a
        // long title wraps instead of running off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                app.displayTitle(),
                Modifier.semantics { heading() }.testTag("listing_title"),
                style = MaterialTheme.typography.titleLarge,
            )
            // With no publisher name there is no publisher line at all; the name goes through
            // isolated() before it is appended to the label.
            app.publisherName?.let {
                Text(
                    stringResource(R.string.publisher) + ": " + it.isolated(),
                    Modifier.testTag("listing_publisher"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The verified pill appears only when the caller passes true; nothing here checks the
            // publisher itself.
            if (verified) {
                TonePill(stringResource(R.string.verified_publisher), Tone.BRAND, Modifier.testTag("verified_publisher"))
            }
        }
    }
    // The tagline is emitted after the Row, not inside it, so it follows the whole header in the
    // caller's layout rather than sitting beside the tile.
    tagline?.let {
        Text(it, Modifier.testTag("listing_tagline"), style = MaterialTheme.typography.bodyLarge)
    }
}

/** What the app costs: free, ads, in-app purchases. */
@Composable
fun MonetisationLine(m: Listing.Monetisation) {
    // monetisationText builds the cost wording for the current language, and the
    // R.string.monetisation_line template wraps it.
    Text(
        stringResource(R.string.monetisation_line, monetisationText(m, isFa())),
        Modifier.testTag("monetisation"),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The file is checked before it is installed. */
@Composable
fun InstallNote() {
    Text(
        stringResource(R.string.install_note),
        Modifier.testTag("install_note"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Version, size, category, minimum Android, approval and languages; each only when known. */
@Composable
fun KeyFacts(app: CatalogueApp, detail: AppDetail?, size: String?, approved: String?, languages: String?) {
    // fa is read once and passed to every formatter below, so all the facts use the same digits
    // and wording.
    val fa = isFa()
    Column(Modifier.fillMaxWidth().testTag("key_facts"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Version is the only fact with no null check, so it is always shown; versionDigits
        // converts its digits before isolated() is applied.
        FactRow(stringResource(R.string.fact_version), app.versionName.versionDigits(fa).isolated(), "fact_version")
        // Each of the facts below drops its whole row when its value is null, rather than showing
        // an empty value.
        size?.let { FactRow(stringResource(R.string.fact_size), it, "fact_size") }
        app.category?.let { FactRow(stringResource(R.string.fact_category), categoryLabel(it, fa), "fact_category") }
        // Minimum Android needs both a loaded detail and a known minSdk; if either is null, the
        // row is left out.
        detail?.minSdk?.let { FactRow(stringResource(R.string.fact_min_android), androidLevelText(it, fa), "fact_min_android") }
        approved?.let { FactRow(stringResource(R.string.fact_approved), it, "fact_approved") }
        languages?.let { FactRow(stringResource(R.string.fact_languages), it, "fact_languages") }
    }
}

/** The description, cut to a few lines until "Read more" is tapped. */
@Composable
fun About(text: String) {
    // expanded uses rememberSaveable and so survives configuration changes, while overflows uses
    // plain remember and is recomputed from layout.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var overflows by remember { mutableStateOf(false) }
    SectionTitle(stringResource(R.string.section_about))
    // overflows is updated only while collapsed: expanded text never overflows, so updating it
    // then would clear the flag and hide the toggle.
    Text(
        text,
        Modifier.testTag("about"),
        style = MaterialTheme.typography.bodyMedium,
        maxLines = if (expanded) Int.MAX_VALUE else ABOUT_LINES,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
    )
    // The toggle shows only when there is more to read, and stays to fold it again.
    if (overflows) {
        // heightIn(min = 48.dp) keeps the tap target at least 48dp tall even though the link text
        // is smaller.
        LinkButton({ expanded = !expanded }, Modifier.heightIn(min = 48.dp).testTag("about_toggle")) {
            Text(stringResource(if (expanded) R.string.read_less else R.string.read_more))
        }
    }
}

/** Category and language tags. */
@Composable
fun ListingTags(category: String?, languages: List<String>?) {
    val fa = isFa()
    // listOfNotNull drops a missing category or language list, and takeIf also drops an empty
    // string from languagesTagText, so no blank pill can appear.
    val tags = listOfNotNull(
        category?.let { categoryLabel(it, fa) },
        languages?.let { languagesTagText(it, fa) }?.takeIf { it.isNotEmpty() },
    )
    // Returning before the Row means a listing with neither tag emits nothing, not an empty row.
    if (tags.isEmpty()) return
    Row(Modifier.testTag("listing_tags"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tags.forEach { TonePill(it, Tone.GRAY) }
    }
}

/** Release notes of this version, with its approval date when evidence has one. */
@Composable
fun WhatsNew(versionName: String, text: String, approvedAt: String?) {
    SectionTitle(stringResource(R.string.section_whats_new))
    Column(Modifier.testTag("whats_new"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The version line is built once and reused in both branches below.
        val version = stringResource(R.string.version_only, versionName.versionDigits(isFa()).isolated())
        // With an approval date, the line is the version, a middle dot, then the approved_on_date
        // text; without one it is the version alone.
        Text(
            approvedAt?.let { version + " · " + stringResource(R.string.approved_on_date, it) } ?: version,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Every declared permission in plain words, sensitive ones first and marked, each with the
 * publisher's reason when it gave one. A null list is "not available", never "none".
 */
@Composable
fun Permissions(permissions: List<String>?, reasons: Map<String, Listing.Reason>) {
    val fa = isFa()
    SectionTitle(stringResource(R.string.section_permissions))
    Column(Modifier.fillMaxWidth().testTag("permissions"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This plain-words note is shown in all three cases below, including when the list is
        // unavailable.
        Text(
            stringResource(R.string.section_permissions_plain),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // null is tested first, which smart-casts permissions to non-null for the isEmpty check
        // and keeps "not available" separate from "none".
        when {
            permissions == null -> Text(
                stringResource(R.string.permissions_unavailable),
                Modifier.testTag("permissions_unavailable"),
                style = MaterialTheme.typography.bodyMedium,
            )
            permissions.isEmpty() -> Text(
                stringResource(R.string.permissions_none),
                Modifier.testTag("permissions_none"),
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> {
                // Rows are shown in the order permissionRows returns them, and each row's test tag
                // is built from row.id.
                permissionRows(permissions, reasons, fa).forEach { row ->
                    Column(
                        Modifier.fillMaxWidth().testTag("permission_${row.id}").semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f, fill = false) lets a long label shrink and wrap to make
                            // room for the pill, but never stretch, so the pill sits right after
                            // the text.
                            Text(row.label, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
                            if (row.sensitive) {
                                Spacer(Modifier.width(8.dp))
                                TonePill(stringResource(R.string.sensitive_tag), Tone.WARNING)
                            }
                        }
                        // When the row has a reason, it is shown inside the
                        // R.string.permission_reason template; otherwise no line is emitted.
                        row.reason?.let {
                            Text(
                                stringResource(R.string.permission_reason, it),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The source note follows the list only when there are permissions to list.
                Text(
                    stringResource(R.string.permissions_source),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Yes, no, or "not stated" for a null flag, which is not the same as "no". */
@Composable
private fun flag(v: Boolean?): String = stringResource(
    when (v) {
        // The when covers all three values of Boolean?, so a null flag can never fall through to
        // "no".
        true -> R.string.yes
        false -> R.string.no
        null -> R.string.not_stated
    },
)

/** The publisher's privacy declaration: what it collects and why, and how data is handled. */
@Composable
fun Privacy(p: Listing.Privacy) {
    val fa = isFa()
    // evidenceFormat supplies the date formatter used for the declaration date below.
    val format = evidenceFormat()
    SectionTitle(stringResource(R.string.section_privacy))
    Column(Modifier.fillMaxWidth().testTag("privacy"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            stringResource(R.string.privacy_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The declaration date line appears only when declaredAt is set.
        p.declaredAt?.let {
            Text(
                stringResource(R.string.privacy_declared, format.date(it)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Unlike permissions, a null collects list shows nothing at all; only an empty list shows
        // the "collects none" message.
        p.collects?.let { collects ->
            if (collects.isEmpty()) {
                Text(
                    stringResource(R.string.privacy_collects_none),
                    Modifier.testTag("privacy_collects_none"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The subheading appears only when at least one row follows it.
                Text(stringResource(R.string.privacy_collects), style = MaterialTheme.typography.titleSmall)
                // Rows here carry no id, so tags use the list position: privacy_row_0,
                // privacy_row_1 and so on.
                collectedRows(collects, fa).forEachIndexed { index, row ->
                    Column(
                        Modifier.fillMaxWidth().testTag("privacy_row_$index").semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(row.label, style = MaterialTheme.typography.bodyMedium)
                        // The purposes line is left out when a row has no purposes.
                        row.purposes?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The shared pill goes under the row's text, inside the same merged node,
                        // so it is read together with that row.
                        if (row.shared) TonePill(stringResource(R.string.privacy_shared), Tone.WARNING)
                    }
                }
            }
        }
        // Both handling rows are always shown; flag turns a null answer into "not stated" rather
        // than hiding the row.
        FactRow(stringResource(R.string.privacy_encrypted), flag(p.encryptedInTransit), "privacy_encrypted")
        FactRow(stringResource(R.string.privacy_deletion), flag(p.deletionRequest), "privacy_deletion")
    }
}

/**
 * Package name, version code, API levels, the signer's certificate and the checked file's
 * digest; each only when known. Hashes are shortened and kept left-to-right.
 */
@Composable
fun Technical(app: CatalogueApp, detail: AppDetail?, signing: Evidence.Signing?, fingerprint: String?) {
    val fa = isFa()
    SectionTitle(stringResource(R.string.section_technical))
    Column(Modifier.fillMaxWidth().testTag("technical"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The package name is always present, so this is the only technical row without a null
        // check.
        FactRow(stringResource(R.string.tech_package), app.packageId.isolated(), "tech_package")
        // versionCode is converted to a string and then to local digits, so in Persian it shows in
        // Persian numerals.
        app.versionCode?.let { FactRow(stringResource(R.string.tech_version_code), it.toString().localDigits(fa), "tech_version_code") }
        detail?.minSdk?.let { FactRow(stringResource(R.string.tech_min_api), androidLevelText(it, fa), "tech_min_api") }
        detail?.targetSdk?.let { FactRow(stringResource(R.string.tech_target_api), androidLevelText(it, fa), "tech_target_api") }
        // The signer row uses the certificate digest from the signing evidence; that digest is
        // shortened by shortDigest and then isolated.
        signing?.let { FactRow(stringResource(R.string.tech_signer), shortDigest(it.certSha256).isolated(), "tech_signer") }
        fingerprint?.let { FactRow(stringResource(R.string.tech_sha256), shortDigest(it).isolated(), "tech_sha256") }
    }
}

/** The publisher's contact details, and the button that reports a problem (always shown). */
@Composable
fun Support(support: Listing.Support?, onReport: () -> Unit) {
    val fa = isFa()
    SectionTitle(stringResource(R.string.section_support))
    Column(Modifier.fillMaxWidth().testTag("support"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each contact row needs both a Support object and that field; a null at either level
        // drops the row.
        support?.website?.let { FactRow(stringResource(R.string.support_website), it.isolated(), "support_website") }
        support?.email?.let { FactRow(stringResource(R.string.support_email), it.isolated(), "support_email") }
        // pick chooses between the Persian and English hours using fa, and a null result leaves
        // the row out.
        pick(fa, support?.hoursFa, support?.hoursEn)?.let { FactRow(stringResource(R.string.support_hours), it, "support_hours") }
        // The report button is outside every null check, so it appears even when support is null.
        SecondaryButton(
            onClick = onReport,
            modifier = Modifier.heightIn(min = 48.dp).testTag("report_problem"),
            content = ComposableSingletonsListingUiKt.reportActionLabel,
        )
    }
}

/** The three steps of an install. */
@Composable
fun HowToInstall() {
    val fa = isFa()
    SectionTitle(stringResource(R.string.section_how_install))
    Column(Modifier.fillMaxWidth().testTag("how_install"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The step number is index + 1 in local digits; for example, index 0 gives "1. " followed
        // by the first step's text.
        listOf(R.string.how_install_1, R.string.how_install_2, R.string.how_install_3).forEachIndexed { index, id ->
            Text(
                "${(index + 1).toString().localDigits(fa)}. ${stringResource(id)}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Apps like this one; a tap opens one. Nothing at all when there are none. */
@Composable
fun SimilarApps(list: List<CatalogueApp>, onOpen: (CatalogueApp) -> Unit) {
    // Returning early skips the section title too, so no heading is left without apps under it.
    if (list.isEmpty()) return
    SectionTitle(stringResource(R.string.section_similar))
    Column(Modifier.fillMaxWidth().testTag("similar")) {
        // Each row is tagged with its package id, and a tap passes that row's app to onOpen.
        list.forEach { app -> AppRow(app, testTag = "similar_${app.packageId}", onClick = { onOpen(app) }) }
    }
}
