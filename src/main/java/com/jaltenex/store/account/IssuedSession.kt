/*
 * Holds a newly issued bearer token with its expiry and idle timeout, and keeps every field out of
 * toString.
 */
package com.jaltenex.store.account

import java.time.Instant

/**
 * A freshly-established session: the token EXISTS here. Its [toString] redacts the value so it
 * never reaches a log.
 */
class IssuedSession(
    /** The bearer credential. */
    val token: String,
    val expiresAt: Instant,
    /** The idle timeout, in seconds. */
    val idleTimeoutSecs: Int,
) {
    override fun toString(): String = "IssuedSession(redacted)"
}
