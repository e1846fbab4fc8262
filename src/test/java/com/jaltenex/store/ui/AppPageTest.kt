package com.jaltenex.store.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasTestTag
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPageTest {
    init {
        standin.StoreStandIn.start()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("lang", "en").commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun explore() {
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("app_org.example.quicknotes")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("app_org.example.quicknotes").performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("privacy")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("badge_signing")).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(2000)
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 100))
    }
}
