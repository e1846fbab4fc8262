package com.jaltenex.store

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StartApp

// The app started as the README starts it: the stand-in's apps on the home list, and an install
// of one of them refused, since the stand-in's manifests are not signed by the store's key.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheStoresAppsAndAnInstallEndsUntrusted() {
        StartApp.launch(compose).use {
            compose.onNodeWithTag("app_org.example.quicknotes").assertExists()
            compose.onNodeWithTag("row_install_org.example.quicknotes").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("blocked_untrusted").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
