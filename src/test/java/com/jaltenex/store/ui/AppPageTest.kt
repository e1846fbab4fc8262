package com.jaltenex.store.ui

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaltenex.store.data.ProblemKind
import com.jaltenex.store.data.ReportOutcome
import com.jaltenex.store.install.HubInstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The app page as DetailBody joins it: MainActivity against the stand-in, in English. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's JDK TLS fails to start once Conscrypt is the first provider
class AppPageTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    init {
        // Runs before the rule starts the activity: a fresh hub for this test's application.
        HubInstall::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        standin.StoreStandIn.start()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("lang", "en").commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(tag: String) = rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(tag: String) = try { rule.waitUntil(15_000) { shown(tag) } } catch (e: Throwable) {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(rule.onAllNodes(isRoot())[it].printToString(100)) }
        throw e
    }

    /** Scrolls the page to [tag] and checks that it, or a text inside it, reads each of [texts]. */
    private fun section(tag: String, vararg texts: String) {
        waitShown(tag)
        rule.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo()
        texts.forEach { text ->
            val inside = (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))) and hasText(text, substring = true)
            assertTrue("$tag: $text", rule.onAllNodes(inside, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        }
    }

    // An icon tile or a screenshot frame still waiting for its image.
    private val loading = SemanticsMatcher("image loading") {
        it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("tile_") ||
            (SemanticsProperties.ContentDescription in it.config && SemanticsProperties.Role !in it.config)
    }

    /**
     * Opens [pkg]'s page from the home list and waits for its evidence, similar apps and images.
     * (Under the compose test rule a finished image load recomposes on its IO thread, where a
     * dialog cannot be made; so nothing may still be loading when one opens.)
     */
    private fun openFromHome(pkg: String, similar: Boolean = true) {
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("apps").performScrollToNode(hasTestTag("app_$pkg")) }.isSuccess }
        rule.onNodeWithTag("app_$pkg").performClick()
        settled(similar)
    }

    private fun settled(similar: Boolean = true) = rule.waitUntil(15_000) {
        shown("badge_signing") && shown("similar") == similar && rule.onAllNodes(loading, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    @Test fun thePageShowsEachSectionOfTheListingAndASimilarAppOpens() {
        openFromHome("org.example.quicknotes")
        section("listing_title", "Quick Notes")
        section("verified_publisher")
        section("monetisation", "Cost: Free · No ads · No in-app purchases")
        section("fact_min_android", "Android 6.0 · API 23")
        section("fact_languages", "Persian, English (United States), German")
        section("about", "Keep notes in folders")
        section("whats_new", "Fixes the security issue of version 1.1.")
        section("permission_android.permission.POST_NOTIFICATIONS", "Notifications", "Why: Note reminders")
        section("privacy_row_0", "Crash reports", "App functionality")
        section("privacy_encrypted", "Yes")
        section("privacy_deletion", "No")
        section("tech_target_api", "Android 14 · API 34")
        section("tech_signer", "141325d9…34f4")
        section("support_email", "help@quicknotes.example.org")
        section("support_hours", "Every day")
        section("how_install", "3. Confirm in Android's install prompt.")

        section("similar_org.example.calendar", "Shamsi Calendar")
        rule.onNodeWithTag("similar_org.example.calendar").performClick()
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("listing_title").assert(hasText("Shamsi Calendar")) }.isSuccess }
        settled()
        // The other listing's own rows: ads, and a sensitive permission marked as such.
        section("monetisation", "Contains ads")
        section("permission_android.permission.READ_CALENDAR", "Read the calendar", "Sensitive", "Why: Shows your own events")
    }

    @Test fun evidenceShowsChecksSigningFindingsAndScreenshotsAndItsRetryReloads() {
        openFromHome("org.example.calendar")
        section("badge_check-static_analysis_error", "Static analysis: failed")
        section("badge_check-dynamic_smoke_test_warning", "Test run: did not finish")
        section("badge_signing_success", "App signature: signature verified")
        section("findings_more", "Showing 2 of 3 findings")
        // The screenshot is fetched by its hash and shown as an image with its alt text.
        val image = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image)
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasContentDescription("Month view") and image, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }

        val vm = ViewModelProvider(rule.activity)[StoreViewModel::class.java]
        rule.runOnUiThread { vm.evidence.value = EvidenceState.Unavailable("busy") }
        section("evidence_down")
        rule.onNodeWithTag("retry_evidence").performClick()
        section("badge_signing_success")
    }

    @Test fun aReportIsSentWithAKindAndADetailAndWithAnEmptyDetail() {
        openFromHome("org.example.words")
        section("report_problem", "Report a problem")
        rule.onNodeWithTag("report_problem").performClick()
        rule.onNodeWithTag("report_kind_crashes").performScrollTo().performClick()
        rule.onNodeWithTag("report_detail").performTextInput("Closes on start")
        rule.onNodeWithTag("report_send").performClick()
        waitShown("report_sent")
        rule.onNodeWithTag("report_close").performClick()

        // A fresh dialog: no result from the last send, and the detail may stay empty.
        rule.onNodeWithTag("report_problem").performClick()
        rule.onNodeWithTag("report_sent").assertDoesNotExist()
        rule.onNodeWithTag("report_kind_other").performScrollTo().performClick()
        rule.onNodeWithTag("report_send").performClick()
        waitShown("report_sent")
        val taken = standin.StoreStandIn.reports.filter { it.packageId == "org.example.words" }.takeLast(2)
        assertEquals(
            listOf(
                standin.StoreStandIn.Report("org.example.words", "crashes", "Closes on start"),
                standin.StoreStandIn.Report("org.example.words", "other", null),
            ),
            taken,
        )
    }

    @Test fun aReportPastTheStoresLimitSaysTryLater() {
        // The stand-in takes three reports per app; the app's own client uses them up.
        val listings = HubInstall.get(app).listings
        (1..4).firstOrNull { listings.reportProblem("org.example.tiles", ProblemKind.OTHER, null) == ReportOutcome.TRY_LATER }
        waitShown("category_games")
        rule.onNodeWithTag("category_games").performClick()
        openFromHome("org.example.tiles", similar = false) // the only game
        section("report_problem")
        rule.onNodeWithTag("report_problem").performClick()
        rule.onNodeWithTag("report_kind_misleading_listing").performScrollTo().performClick()
        rule.onNodeWithTag("report_send").performClick()
        waitShown("report_try_later")
        rule.onNodeWithTag("report_try_later").assert(hasText("Too many reports right now. Try again later."))
    }

    @Test fun theFeaturedCardOpensItsAppAndItsInstallStartsAnInstall() {
        // The card may arrive after the rows, above the first one on screen.
        val card = "featured_com.jaltenex.keyboard"
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("apps").performScrollToNode(hasTestTag(card)) }.isSuccess }
        rule.onNodeWithTag(card).performClick()
        waitShown("listing_title")
        rule.onNodeWithTag("listing_title").assert(hasText("Jaltenex Keyboard"))
        rule.onNodeWithTag("back").performClick()

        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("apps").performScrollToNode(hasTestTag(card)) }.isSuccess }
        rule.onNodeWithTag("featured_install").performClick()
        // The install runs: the stand-in signs its manifest with a key this build does not trust.
        waitShown("blocked_untrusted")
        rule.onNodeWithTag("listing_title").assert(hasText("Jaltenex Keyboard"))
    }
}
