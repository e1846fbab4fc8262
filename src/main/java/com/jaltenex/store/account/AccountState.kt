package com.jaltenex.store.account

import java.time.Instant

/**
 * The signed-in session's expiry and idle timeout.
 */
data class AccountState(val expiresAt: Instant, val idleTimeoutSecs: Int)
