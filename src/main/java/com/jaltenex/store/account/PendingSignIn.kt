package com.jaltenex.store.account

import java.time.Instant

/** One in-flight sign-in or sign-up. Nothing here is logged. */
class PendingSignIn(
    val state: String,
    val binding: String,
    val authorizationUrl: String,
    val expiresAt: Instant,
    val origin: SignInOrigin = SignInOrigin.Saved,
) {
    override fun toString(): String = "PendingSignIn(redacted)"
}
