/*
 * Drives MainActivity under Robolectric as a user would, with StoreStandIn started once before any
 * test and answering the app's network requests. Each test goes through launch, which stores the
 * language choice, runs the test's own preference setup, swaps in a fresh HubInstall for this
 * test's Application and only then starts the activity, so all of that is in place before the
 * activity exists. Screens are located by Compose test tags in the unmerged tree and polled for up
 * to 15 seconds, because their content appears only after requests return. Activities the app
 * starts are read from Robolectric's record of the activity, and the scenario is closed after
 * every test.
 */
package com.jaltenex.store.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaltenex.store.install.HubInstall
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The store as its users start it: MainActivity against the stand-in (6 apps, pages of 4). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp") // tall enough that every row of the list is composed
class StoreAppTest {
    /**
     * An empty rule starts no activity of its own: launch starts MainActivity through
     * ActivityScenario, and the rule only queries and waits on the Compose content that activity
     * shows.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Stays null until launch runs, so close has nothing to close when a test fails before
     * launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app: Application get() = ApplicationProvider.getApplicationContext() // this test's, not the last one's

    companion object {
        // Runs once for the class, and later start calls return the server already running in this
        // JVM, so every test here shares one server and whatever state it keeps between requests.
        @BeforeClass @JvmStatic fun standIn() { standin.StoreStandIn.start() }
    }

    /**
     * Destroying the activity after each test keeps the next test's launch from meeting the
     * previous screen still resumed.
     */
    @After fun close() { scenario?.close() }

    /**
     * With the default "en", the English labels the tests assert on are used. Passing null leaves
     * the lang key unwritten, and theLanguageLinkSwitchesFaAndEn then sees Persian labels. prepare
     * runs after the language is stored and before the activity starts.
     */
    private fun launch(lang: String? = "en", prepare: () -> Unit = {}) {
        // commit writes synchronously, so the value is stored before the activity can read it.
        lang?.let { prefs("settings").edit().putString("lang", it).commit() }
        prepare()
        // HubInstall is a process singleton: this test's application gets its own, put in place at
        // once, so that work left over from the last test cannot bind it to that test's application.
        val hub = HubInstall::class.java.getDeclaredConstructor(Application::class.java).apply { isAccessible = true }.newInstance(app)
        // The null receiver sets the field on the class itself. This must happen before launch so
        // that the activity finds this test's HubInstall.
        HubInstall::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, hub)
        // ActivityScenario.launch returns once the activity has reached the resumed state.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * These are the Application's own preference files, and the tests rely on the app using the
     * same names (settings, install_outcome, version_floor, update_hidden).
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * fetchSemanticsNodes gives an empty list instead of failing when nothing matches, which lets
     * it serve as a waitUntil condition. The unmerged tree also finds tags on children that a
     * clickable row merges into itself.
     */
    private fun shown(tag: String) = rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Both fail with a timeout after 15 s, rather than hanging, when the expected change never
     * comes.
     */
    private fun waitShown(tag: String) = rule.waitUntil(15_000) { shown(tag) }
    private fun waitGone(tag: String) = rule.waitUntil(15_000) { !shown(tag) }

    /**
     * onActivity runs the block on the main thread and returns after it, so i is set by the time
     * it is read. nextStartedActivity also removes the intent it returns, so two calls in a row
     * see two different launches, and null means none was started.
     */
    private fun nextIntent(): Intent? {
        var i: Intent? = null
        scenario!!.onActivity { i = shadowOf(it).nextStartedActivity }
        return i
    }

    @Test fun startShowsHeaderTabsFeaturedCategoriesAndTheHomeList() {
        launch()
        // The header and tabs are checked only after the first row appears, which shows the first
        // page has loaded.
        waitShown("app_com.jaltenex.keyboard")
        rule.onNodeWithText("Jaltenex Store").assertExists()
        listOf("tab_home", "tab_search", "tab_updates").forEach { rule.onNodeWithTag(it).assertExists() }
        rule.onNodeWithTag("tab_saved").assertDoesNotExist()
        // The featured list reaches the card, the categories reach the chips, and the first-party
        // app is marked in its row.
        waitShown("featured_com.jaltenex.keyboard")
        waitShown("category_games")
        rule.onNodeWithTag("first_party_com.jaltenex.keyboard", useUnmergedTree = true).assertExists()
        listOf("org.example.quicknotes", "org.example.calendar", "org.example.words")
            .forEach { rule.onNodeWithTag("app_$it").assertExists() }
        // The first page holds four rows (keyboard, quicknotes, calendar, words), so tiles belongs
        // to the second page and must not show yet.
        rule.onNodeWithTag("app_org.example.tiles").assertDoesNotExist()
    }

    @Test fun searchTabFocusesTheField() {
        launch()
        rule.onNodeWithTag("tab_search").performClick()
        // Lets the tab switch and its focus request settle before focus is checked.
        rule.waitForIdle()
        rule.onNodeWithTag("search").assertIsFocused()
    }

    @Test fun aCategoryAndASearchNarrowTheList() {
        launch()
        waitShown("category_education")
        rule.onNodeWithTag("category_education").performClick()
        // The keyboard row leaving confirms that the filtered answer has replaced the unfiltered
        // list before the education rows are checked.
        waitGone("app_com.jaltenex.keyboard")
        waitShown("app_org.example.mathkids")
        rule.onNodeWithTag("app_org.example.words").assertExists()
        rule.onNodeWithTag("app_org.example.tiles").assertDoesNotExist()
        rule.onNodeWithTag("list_heading").assertTextEquals("Education")
        // The featured card appears only on the unfiltered list.
        rule.onNodeWithTag("featured_com.jaltenex.keyboard").assertDoesNotExist()

        // category_all clears the category, so the search below narrows the whole list again.
        rule.onNodeWithTag("category_all").performClick()
        waitShown("app_com.jaltenex.keyboard")
        rule.onNodeWithTag("search").performTextInput("notes")
        // As above, the keyboard row leaving shows that the search result has arrived.
        waitGone("app_com.jaltenex.keyboard")
        waitShown("app_org.example.quicknotes")
        rule.onNodeWithTag("app_org.example.tiles").assertDoesNotExist()
    }

    @Test fun loadMoreAppendsTheNextPage() {
        launch()
        waitShown("app_org.example.words")
        rule.onNodeWithText("Load more").performClick()
        // With six apps and pages of four, the second page carries the last two rows, tiles and
        // mathkids, and no further page, which is why Load more disappears.
        waitShown("app_org.example.tiles")
        rule.onNodeWithTag("app_org.example.mathkids").assertExists()
        // The first page's keyboard row still being present shows that the page was appended, not
        // swapped in.
        rule.onNodeWithTag("app_com.jaltenex.keyboard").assertExists()
        rule.onNodeWithText("Load more").assertDoesNotExist()
    }

    @Test fun aListErrorShowsRetryAndRetryLoads() {
        // Every request goes to a proxy port nobody listens on, until retry.
        val dead = ServerSocket(0).use { it.localPort }
        // These properties take effect for HTTP clients that use the JVM's default ProxySelector,
        // and the test relies on the app's client being one.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "$dead")
        try {
            launch()
            waitShown("home_offline")
        } finally {
            // Cleared in finally, so the retry below and later tests connect directly even if the
            // wait fails.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        // With the proxy gone, the retry reaches StoreStandIn and the home list loads.
        rule.onNodeWithTag("retry_home").performClick()
        waitShown("app_com.jaltenex.keyboard")
        rule.onNodeWithTag("home_offline").assertDoesNotExist()
    }

    @Test fun aRowOpensItsPageAndBackClosesIt() {
        launch()
        waitShown("app_org.example.calendar")
        rule.onNodeWithTag("app_org.example.calendar").performClick()
        waitShown("back")
        // The list is not composed while an app's page is open.
        rule.onNodeWithTag("apps").assertDoesNotExist()
        rule.onNodeWithTag("back").performClick()
        waitShown("app_org.example.calendar")

        rule.onNodeWithTag("app_org.example.calendar").performClick()
        waitShown("back")
        // Goes through the activity's back dispatcher, as the system back button does, instead of
        // the on-screen back button.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitShown("apps")
        rule.onNodeWithTag("back").assertDoesNotExist()
    }

    @Test fun theInstallPanelShowsBlockedAndPermissionStates() {
        launch {
            // Fields of a stored outcome are joined with U+001F, the ASCII unit separator. For
            // words, the fields are blocked, HASH, hash_mismatch and two 64-character digests,
            // while calendar's value is just permission.
            val sep = '\u001F'
            prefs("install_outcome").edit()
                .putString("org.example.words", listOf("blocked", "HASH", "hash_mismatch", "a".repeat(64), "b".repeat(64)).joinToString("$sep"))
                .putString("org.example.calendar", "permission")
                .commit()
        }
        waitShown("app_org.example.words")
        rule.onNodeWithTag("app_org.example.words").performClick()
        waitShown("blocked_hash")
        rule.onNodeWithText("File does not match").assertExists()
        rule.onNodeWithTag("blocked_code").assertTextEquals("Code: \u2068hash_mismatch\u2069")
        // The 64-character expected digest is shown as its first 8 and last 4 characters joined by
        // an ellipsis, wrapped in the Unicode isolate marks U+2068 and U+2069.
        rule.onNodeWithText("Expected: \u2068aaaaaaaa\u2026aaaa\u2069").assertExists()
        // Downloading again runs the install: the stand-in signs with a key this build does not trust.
        rule.onNodeWithTag("blocked_retry").assertTextEquals("Download again").performClick()
        waitShown("blocked_untrusted")
        rule.onNodeWithText("Could not verify").assertExists()

        rule.onNodeWithTag("back").performClick()
        waitShown("app_org.example.calendar")
        rule.onNodeWithTag("app_org.example.calendar").performClick()
        waitShown("permission")
        rule.onNodeWithText("Open settings").performClick()
        // !! fails the test if no activity was started.
        val i = nextIntent()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        // The intent names this app's own package, the one the setting applies to.
        assertEquals("package:${app.packageName}", i.dataString)
    }

    @Test fun theUpdatesTabListsUpdatesAndHideRemovesOne() {
        launch {
            // With these version_floor values stored, the Updates tab is expected to list words
            // and tiles.
            prefs("version_floor").edit().putLong("org.example.words", 20).putLong("org.example.tiles", 470).commit()
        }
        rule.onNodeWithTag("tab_updates").performClick()
        waitShown("update_org.example.words")
        rule.onNodeWithTag("update_org.example.tiles").assertExists()
        rule.onNodeWithTag("hide_org.example.words").performClick()
        waitGone("update_org.example.words")
        rule.onNodeWithTag("update_org.example.tiles").assertExists()
        // Hiding writes only the hidden package into update_hidden.
        assertEquals(setOf("org.example.words"), prefs("update_hidden").all.keys)
    }

    @Test fun aSuspensionWarningOpensOnceClosesAndReachesTheSystem() {
        val pkg = "org.example.quicknotes"
        launch {
            prefs("version_floor").edit().putLong(pkg, 11).commit()
            // Registers quicknotes with Robolectric's PackageManager at version code 11, so the
            // app finds it installed. With version_floor also set for it, the suspension warning
            // is expected to open by itself at start, without any click.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; versionName = "1.1.0"; longVersionCode = 11
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        waitShown("suspended_$pkg")
        rule.onNodeWithText("Security problem found").assertExists()
        rule.onNodeWithTag("suspended_back").performClick()
        waitShown("apps")

        // The Updates tab reads the feed again: the row is there, the warning does not reopen.
        rule.onNodeWithTag("tab_updates").performClick()
        waitShown("suspended_row_$pkg")
        // Loading the feed again does not reopen the warning; only clicking the row does, as the
        // next step shows.
        rule.onNodeWithTag("suspended_$pkg").assertDoesNotExist()

        rule.onNodeWithTag("suspended_row_$pkg").performClick()
        waitShown("suspended_$pkg")
        rule.onNodeWithTag("suspended_uninstall").performClick()
        // Each button starts a system activity for the suspended package: first uninstall, then
        // its app details settings.
        nextIntent()!!.let {
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, it.action)
            assertEquals("package:$pkg", it.dataString)
        }
        rule.onNodeWithTag("suspended_details").performClick()
        nextIntent()!!.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:$pkg", it.dataString)
        }
    }

    @Test fun theLanguageLinkSwitchesFaAndEn() {
        // null leaves no language stored, and the app starts in Persian.
        launch(lang = null)
        rule.onNodeWithTag("tab_home").assertTextEquals("خانه")
        rule.onNodeWithTag("language").assertTextEquals("English").performClick()
        // Waits until the choice is stored as en and tab_home is in the tree again before checking
        // labels.
        rule.waitUntil(15_000) { prefs("settings").getString("lang", null) == "en" && shown("tab_home") }
        rule.onNodeWithTag("tab_home").assertTextEquals("Home")
        // After the switch, the link names the other language, written in that language.
        rule.onNodeWithTag("language").assertTextEquals("فارسی")
    }
}
