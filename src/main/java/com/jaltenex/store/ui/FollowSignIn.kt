package com.jaltenex.store.ui

import com.jaltenex.store.account.AccountSetup

/**
 * Follows the account setup's screen state and, whenever it names a landing, opens that page on the store.
 */
internal suspend fun followSignIn(setup: AccountSetup, model: StoreViewModel) {
    // Suspends until this flow ends, and every emission that names a landing opens a page.
    setup.model.ui.collect { ui ->
        ui.landing?.let {
            // Clear the landing before opening the page it names.
            setup.model.landed()
            model.landOn(it)
        }
    }
}
