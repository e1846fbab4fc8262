package com.jaltenex.store.account

import java.time.Instant

/** The states of the sign-in session. */
sealed interface SessionUi {
    /** Not known yet, and not "signed out" either. */
    data object Restoring : SessionUi
    data object SignedOut : SessionUi

    /** Waiting for the provider to send the user back.
     *
     * @param cameBack the app is showing again while nothing has been signed in. */
    class Waiting(val authorizationUrl: String, val cameBack: Boolean = false) : SessionUi {
        override fun toString(): String = "Waiting(redacted)"
    }

    data object Finishing : SessionUi
    data object Starting : SessionUi

    data class SignedIn(val expiresAt: Instant) : SessionUi
}
