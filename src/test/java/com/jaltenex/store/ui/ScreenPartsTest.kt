/*
 * Drives two composables through mutable state under a Compose rule whose effects run on a
 * StandardTestDispatcher. InstallPanel is stepped through InstallUi states while its three
 * callbacks record into calls. CatalogueImage has its hash swapped to check that it falls back.
 * panel sets the state, advances a frame and waits for idle, so each assertion sees the panel
 * after it has recomposed.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jaltenex.store.BuildConfig
import com.jaltenex.store.data.MediaClient
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The install panel's branches and the image slot's reload, in English. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class ScreenPartsTest {
    // Effects resume on the test's main thread, as under the activity (not on the IO thread they waited on).
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    /**
     * Each callback appends its name, so the final list records the clicks in order.
     */
    private val calls = mutableListOf<String>()
    /**
     * Compose state, so each change recomposes the panel that reads it inside setContent.
     */
    private var state by mutableStateOf<InstallUi>(InstallUi.Idle)

    private fun panel(s: InstallUi) {
        state = s
        // Advances one frame so the state change recomposes before the wait for idle.
        rule.mainClock.advanceTimeByFrame()
        rule.waitForIdle()
    }

    @Test fun eachStateOffersItsOwnAction() {
        rule.setContent {
            Column { InstallPanel(state, { calls += "start" }, { calls += "stop" }, { calls += "settings" }) }
        }
        panel(InstallUi.Preparing)
        rule.onNodeWithTag("stop_preparing").assertTextEquals("Cancel download").performClick()
        panel(InstallUi.Cancelled)
        rule.onNodeWithTag("cancelled").assertExists()
        // Cancelled offers Install again, which calls the start callback.
        rule.onNodeWithText("Install").performClick()
        panel(InstallUi.NeedsPermission)
        rule.onNodeWithText("Open settings").performClick()
        // A block without digests or code shows neither, and its retry starts again.
        panel(InstallUi.Blocked(Block.NETWORK))
        rule.onNodeWithText("Can't reach the store").assertExists()
        rule.onNodeWithTag("blocked_code").assertDoesNotExist()
        rule.onNodeWithTag("blocked_retry").assertTextEquals("Try again").performClick()
        panel(InstallUi.Blocked(Block.SYSTEM_BLOCKED, code = "INSTALL_FAILED_USER_RESTRICTED"))
        rule.onNodeWithText("Android blocked this install on this device.").assertExists()
        // The code is wrapped in the Unicode first-strong isolate and pop-directional-isolate
        // marks, which keep its text direction apart from the text around it.
        rule.onNodeWithTag("blocked_code").assertTextEquals("Code: \u2068INSTALL_FAILED_USER_RESTRICTED\u2069")
        // The clicks in order are cancel, install, settings and retry; retry reuses the start
        // callback.
        assertEquals(listOf("stop", "start", "settings", "start"), calls)
    }

    @Test fun aNewHashReplacesTheImageItShows() {
        // CatalogueImage fetches through MediaClient, so StoreStandIn must be running.
        standin.StoreStandIn.start()
        val media = MediaClient(OkHttpClient(), BuildConfig.API_BASE_URL)
        // The lowercase hex SHA-256 of the words icon file, two digits per byte; this is a hash
        // the store has an image for.
        val icon = MessageDigest.getInstance("SHA-256").digest(File("stubs/data/media/words.png").readBytes())
            .joinToString("") { "%02x".format(it) }
        var sha by mutableStateOf(icon)
        rule.setContent {
            // Using the hash as contentDescription lets the test tell which image the slot shows.
            CatalogueImage(media, "org.example.words", sha, 48, Modifier.testTag("slot"), contentDescription = sha) {
                Box(Modifier.testTag("fallback"))
            }
        }
        // Waits until the image for the first hash is shown.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription(icon)).fetchSemanticsNodes().isNotEmpty() }
        // The store has nothing under this hash, so the slot must fall back, not keep the old image.
        sha = "0".repeat(64)
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("fallback")).fetchSemanticsNodes().isNotEmpty() }
    }
}
