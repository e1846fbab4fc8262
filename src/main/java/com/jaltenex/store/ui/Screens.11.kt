package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.account.SignInIntent
import com.jaltenex.store.account.SignInLang
import com.jaltenex.store.account.SignInOrigin
import com.jaltenex.store.data.CatalogueApp

// The app detail page: header, install panel, account controls, evidence,
// listing sections, and the problem report dialog.
@Composable
private fun DetailBody(model: StoreViewModel, app: CatalogueApp, onOpen: () -> Unit) {
    val status by model.install.collectAsState()
    val elsewhere by model.elsewhere.collectAsState()
    val detailState by model.detail.collectAsState()
    val evidence by model.evidence.collectAsState()
    val similar by model.similar.collectAsState()
    val checked by model.checkedHashes.collectAsState()
    val report by model.report.collectAsState()
    // Saveable, so an open report dialog survives configuration changes.
    var showReport by rememberSaveable { mutableStateOf(false) }
    val fa = isFa()

    // Loading and Unavailable both leave detail and listing null, which hides every listing-driven
    // section below.
    val detail = (detailState as? DetailState.Loaded)?.detail
    val listed = detail?.listing
    val listedEvidence = (evidence as? EvidenceState.Loaded)?.evidence
    val tagline = pick(fa, listed?.taglineFa, listed?.taglineEn)
    val description = pick(fa, listed?.descriptionFa, listed?.descriptionEn)
    // The approval date comes from evidence; "not stated" when the evidence
    // carries none, nothing at all when there is no evidence.
    val format = evidenceFormat()
    val approvedAt = listedEvidence?.approvedAt?.let { format.instant(it) }
    val approved = if (listedEvidence == null) null else approvedAt ?: stringResource(R.string.not_stated)

    // The per-version digest is proof of a specific build. When the app
    // states a version code, show it only against that exact code; a
    // different code carries a possibly different file and must not be implied.
    val proven = checked[app.packageId]
        ?.takeIf { app.versionCode == null || it.versionCode == app.versionCode }
        ?.sha256

    // The stand-in note shows only when this package is a stand-in.
    val standIn = model.standInLabel(fa)?.takeIf { model.isStandIn(app.packageId) }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (standIn != null) StandInNote(standIn, Modifier.testTag("standin_page"))
        // The taglineFa/En column is what the page shows; the short
        // summary is the fallback when it has none.
        ListingHeader(
            app = app,
            tagline = tagline ?: app.summary,
            verified = detail?.verifiedPublisher == true,
        )
        val unavailable = detailState as? DetailState.Unavailable
        if (unavailable != null) {
            // A failed detail fetch degrades the page; it never hard-errors.
            // The core line is spoken first; the error code follows it as a
            // short isolated fragment (RTL-safe).
            Message(
                stringResource(R.string.details_unavailable_title),
                stringResource(R.string.details_unavailable_body),
                "details_unavailable",
            )
            unavailable.code?.let {
                Text(
                    text = stringResource(R.string.error_code, isolated(it)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A delegated state value cannot be smart-cast, so the !! below relies on this null check.
        if (elsewhere != null) {
            Message(
                stringResource(R.string.other_download_title),
                stringResource(R.string.other_download_body, isolated(elsewhere!!)),
                "other_download",
            )
        }
        // The install panel stays present even when details fail to load.
        InstallPanel(status, onInstall = { model.startInstall(app) }, onStop = model::stopDownload, onOpen = onOpen)
        // Save control plus the same-page sign-in messages; absent entirely
        // when the Store has no account hosting.
        model.account?.let { host ->
            val accountUi by host.model.ui.collectAsState()
            SaveControl(
                ui = accountUi,
                packageId = app.packageId,
                onSave = { host.model.saveByOwnClick(app.packageId) },
                onRemove = { host.model.removeByOwnClick(app.packageId) },
                onSignIn = {
                    host.model.signIn(
                        language = if (fa) SignInLang.FA else SignInLang.EN,
                        intent = SignInIntent.SIGN_IN,
                        origin = SignInOrigin.App(app.packageId),
                    )
                },
            )
            SignInOnPage(
                ui = accountUi,
                packageId = app.packageId,
                onReopen = host.model::reopenPage,
                onCancel = host.model::cancelSignIn,
            )
        }
        listed?.monetisation?.let { MonetisationLine(it) }
        InstallNote()
        KeyFacts(app, detail, app.sizeBytes?.let { sizeText(it) }, approved, languages = listed?.languages?.let { languagesText(it, fa) })
        // An empty list, or no media provider in scope, drops the whole section including its
        // title.
        val shots = listedEvidence?.screenshots?.takeIf { it.isNotEmpty() && LocalMedia.current != null }
        if (shots != null) {
            SectionTitle(stringResource(R.string.section_screenshots))
            Screenshots(app.packageId, shots)
        }
        (description ?: app.summary?.takeIf { tagline != null })?.let { About(it) }
        ListingTags(category = app.category, languages = listed?.languages)
        // This passes the raw approval date, not the "not stated" text, so What's New gets null
        // when evidence has no date.
        pick(fa, listed?.whatsNewFa, listed?.whatsNewEn)?.let { WhatsNew(app.versionName, it, approvedAt) }
        // Permissions show once either source has loaded; when both lack a list it receives null
        // rather than an empty list.
        if (detail != null || listedEvidence != null) {
            // The detail's permission list comes first; evidence answers when
            // the detail has none.
            Permissions(detail?.permissions ?: listedEvidence?.permissions, listed?.permissionReasons ?: emptyMap())
        }
        listed?.privacy?.let { Privacy(it) }
        EvidenceSection(evidence, model::loadEvidence)
        // Passes the digest only when the version check above matched; otherwise null.
        Technical(app, detail, listedEvidence?.signing, fingerprint = proven)
        // Clearing the report state before opening means an earlier send's result never shows in a
        // fresh dialog.
        Support(listed?.support, onReport = { model.resetReport(); showReport = true })
        HowToInstall()
        SimilarApps(similar, onOpen = model::open)
    }
    // Dismissing also resets the report state, so nothing carries over to the next opening.
    if (showReport) {
        ReportDialog(
            state = report,
            onSend = model::reportProblem,
            onDismiss = {
                showReport = false
                model.resetReport()
            },
        )
    }
}
