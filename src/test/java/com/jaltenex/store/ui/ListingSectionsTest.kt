/*
 * Renders listing composables on their own under Robolectric, in English, and checks how each one
 * treats missing, empty and present data. It then calls the pure formatters directly. Null and
 * empty are different inputs: a null permission list means the list is unavailable, while an empty
 * one means the app has none.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.jaltenex.store.data.Listing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The branches of the listing sections and the rules of the formatters they show. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class ListingSectionsTest {
    @get:Rule val rule = createComposeRule()

    @Test fun missingListsFlagsAndSupportEachHaveTheirOwnAnswer() {
        var reported = false
        rule.setContent {
            Column {
                // A null permission list and a null support block exercise the fallbacks, not
                // empty content.
                Permissions(null, emptyMap())
                // encryptedInTransit null must read "Not stated", while deletionRequest false
                // reads "No".
                Privacy(Listing.Privacy(null, null, encryptedInTransit = null, deletionRequest = false))
                Support(null, onReport = { reported = true })
            }
        }
        // An unknown permission list is never read as "none".
        rule.onNodeWithTag("permissions_unavailable").assertExists()
        rule.onNodeWithTag("permissions_none").assertDoesNotExist()
        rule.onNodeWithTag("privacy_encrypted").assert(hasText("Not stated"))
        rule.onNodeWithTag("privacy_deletion").assert(hasText("No"))
        // Without support details the report button is still there.
        rule.onNodeWithTag("support_email").assertDoesNotExist()
        // The click reaches the onReport lambda and sets reported.
        rule.onNodeWithTag("report_problem").performClick()
        assertTrue(reported)
    }

    @Test fun anEmptyPermissionListIsNoneAndALongAboutFoldsAndUnfolds() {
        rule.setContent {
            Column {
                Permissions(emptyList(), emptyMap())
                // Twenty lines are enough to fold, so the toggle starts at "Read more".
                About((1..20).joinToString("\n") { "Line $it" })
            }
        }
        rule.onNodeWithTag("permissions_none").assertExists()
        rule.onNodeWithTag("about_toggle").assert(hasText("Read more")).performClick()
        rule.onNodeWithTag("about_toggle").assert(hasText("Show less"))
    }

    @Test fun permissionRowsPutSensitiveFirstAndNeverShowARawName() {
        // The duplicate CAMERA is merged. CAMERA comes first as the only sensitive permission,
        // then INTERNET and the custom permission.
        val rows = permissionRows(
            listOf("android.permission.INTERNET", "com.example.CUSTOM", "android.permission.CAMERA", "android.permission.CAMERA"),
            mapOf("android.permission.CAMERA" to Listing.Reason(fa = null, en = "Scans codes")),
            fa = true,
        )
        assertEquals(listOf("android.permission.CAMERA", "android.permission.INTERNET", "com.example.CUSTOM"), rows.map { it.id })
        assertEquals(listOf(true, false, false), rows.map { it.sensitive })
        // A reason in one language only is shown in that language; an unknown permission gets a plain label.
        assertEquals("Scans codes", rows[0].reason)
        // With fa true, the unknown custom permission gets a Persian label, not its raw name.
        assertEquals("دسترسی دیگر", rows[2].label)
        // The last three calls use fa false. The language names are joined with a serial "and", a
        // level of 20 shows only its API number, and monetisation lists price, ads and purchases
        // separated by middle dots.
        assertEquals("Persian, English, and German", languagesTagText(listOf("fa", "en", "de"), fa = false))
        assertEquals("API 20", androidLevelText(20, fa = false))
        assertEquals("Free · Contains ads · No in-app purchases", monetisationText(Listing.Monetisation(true, false), fa = false))
    }
}
