/*
 * Checks that accounts stay off unless the build is a dev build and explicitly asks for DEV_MOCK.
 * One test reads the live StoreViewModel of a launched MainActivity and its tabs, and the other
 * drives HubSignInGate directly. HubSignInGate.decide maps a requested mode and a dev flag to a
 * HubSignIn value, and open turns that value into an AccountSetup or null.
 */
package com.jaltenex.store.account

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaltenex.store.ui.MainActivity
import com.jaltenex.store.ui.StoreViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountGateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() {
            // BeforeClass runs before the rule launches MainActivity, so StoreStandIn is already
            // started when the app first loads.
            standin.StoreStandIn.start()
        }
    }

    /** The release build opens no account, so there is no Saved tab. */
    @Test
    fun releaseBuildKeepsAccountsOff() {
        val vm = ViewModelProvider(rule.activity)[StoreViewModel::class.java]
        assertNull(vm.account)
        rule.onNodeWithTag("tab_home").assertExists()
        rule.onNodeWithTag("tab_saved").assertDoesNotExist()
    }

    /** Only a dev build asking exactly for DEV_MOCK passes the gate; BLOCKED never opens the wiring. */
    @Test
    fun gateBlocksEveryNonDevBuild() {
        // Only the exact uppercase name together with true yields DEV_MOCK; a lowercase name or a
        // false flag both give BLOCKED.
        assertEquals(HubSignIn.BLOCKED, HubSignInGate.decide("DEV_MOCK", false))
        assertEquals(HubSignIn.BLOCKED, HubSignInGate.decide("dev_mock", true))
        assertEquals(HubSignIn.DEV_MOCK, HubSignInGate.decide("DEV_MOCK", true))
        // This wiring throws if opened, so open returning null for BLOCKED also shows the wiring
        // was never called.
        val refuses = object : AccountWiring {
            override fun open(app: Application, scope: CoroutineScope): AccountSetup? =
                throw AssertionError("a blocked gate opened the wiring")
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertNull(HubSignInGate.open(HubSignIn.BLOCKED, refuses, app, CoroutineScope(Dispatchers.Unconfined)))
        // Even a DEV_MOCK decision yields no account when the wiring is ReleaseAccountWiring.
        assertNull(HubSignInGate.open(HubSignIn.DEV_MOCK, ReleaseAccountWiring, app, CoroutineScope(Dispatchers.Unconfined)))
    }
}
