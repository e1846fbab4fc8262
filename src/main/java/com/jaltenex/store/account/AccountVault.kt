package com.jaltenex.store.account

import java.io.IOException

/**
 * The secret-at-rest seam for the account. The Android impl is the device keystore
 * ([KeystoreAccountVault]).
 *
 * The writes THROW [IOException] on a storage failure rather than returning a value, so a secret
 * that did not persist surfaces as a failure. The reads return null when there is simply nothing
 * stored.
 */
internal interface AccountVault {
    /** The stored live session, or null when signed out. */
    fun session(): StoredSession?

    /** Replaces the stored session, encrypted at rest. THROWS on a storage failure. */
    @Throws(IOException::class)
    fun putSession(s: StoredSession)

    /** Removes the stored session (sign-out / expiry). */
    fun clearSession()

    /** The mid-flight verification, or null when none is in flight. */
    fun pending(): PendingSignIn?

    /** Replaces the pending verification, encrypted at rest. THROWS on a storage failure. */
    @Throws(IOException::class)
    fun putPending(p: PendingSignIn)

    /** Removes the pending verification. */
    fun clearPending()
}
