package com.jaltenex.store.account

import java.time.Instant

/**
 * The persisted account session.
 *
 * [token] is the opaque bearer; [expiresAt] is its absolute expiry and [idleTimeoutSecs] its idle
 * timeout. [toString] is redacted so the token never ends up in logs.
 */
class StoredSession(
    val token: String,
    val expiresAt: Instant,
    val idleTimeoutSecs: Int,
) {
    /**
     * Keep this override; as a data class, the generated toString would print the token.
     */
    override fun toString(): String = "StoredSession(redacted)"
}
