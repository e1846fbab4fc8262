/*
 * Maps the build's raw sign-in property and build type to a HubSignIn mode, then opens a setup
 * only when the mode is not BLOCKED.
 */
package com.jaltenex.store.account

import android.app.Application
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the hub-sign-in mode from the raw property value AND the build type. A non-dev build
 * collapses to [HubSignIn.BLOCKED] no matter what was requested.
 */
internal object HubSignInGate {
    /**
     * [raw] is the build's raw property value (e.g. "DEV_MOCK").
     */
    fun decide(raw: String, devBuild: Boolean): HubSignIn =
        when {
            // The build type is checked first, so a non-dev build with raw "DEV_MOCK" still yields
            // BLOCKED.
            !devBuild -> HubSignIn.BLOCKED
            // Exact, case-sensitive match: "dev_mock" falls through to BLOCKED.
            raw == "DEV_MOCK" -> HubSignIn.DEV_MOCK
            else -> HubSignIn.BLOCKED
        }

    /**
     * Builds the setup for [mode] through [wiring], or null for [HubSignIn.BLOCKED].
     */
    fun open(
        mode: HubSignIn,
        wiring: AccountWiring,
        app: Application,
        scope: CoroutineScope,
    ): AccountSetup? = if (mode == HubSignIn.BLOCKED) null else wiring.open(app, scope)
}
