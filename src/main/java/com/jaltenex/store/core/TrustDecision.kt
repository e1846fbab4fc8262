package com.jaltenex.store.core

/**
 * The fail-closed trust decision for one downloaded payload.
 */
enum class TrustDecision {
    /** Signed by the active key under its key id. */
    TRUSTED,

    DEV_REFUSED,

    /** No active key, or the manifest names another key. */
    UNKNOWN_KEY,

    /** The signature does not verify. */
    BAD_SIGNATURE
}
