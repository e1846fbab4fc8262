/*
 * Builds the signing and backup keys from configuration and decides whether the installation has a
 * usable trust anchor.
 */
package com.jaltenex.store.core

import java.security.PublicKey

/**
 * The trust anchor, its confinement to P-256, and freshness state.
 */
class TrustAnchors(
    val signingKeyId: String,
    val signingKeyBase64: String,
    backupKey: String,
    val baselineSequence: Long = 0L,
    val retiredKeyIds: Set<String> = emptySet(),
    val retiredPublicKeys: Set<String> = emptySet()
) {
    /**
     * Null when the id does not match KEY_ID or parsing returns null.
     */
    val signing: PublicKey? =
        if (KEY_ID.matches(signingKeyId)) parseP256PublicKey(signingKeyBase64) else null
    val backup: PublicKey? = parseP256PublicKey(backupKey)
    /**
     * Requires both keys, distinct key strings, a non-negative baseline and a signing key not
     * already retired. Otherwise TrustedKeys.attach leaves no active key.
     */
    val configured: Boolean = signing != null && backup != null &&
        signingKeyBase64 != backupKey &&
        baselineSequence >= 0 &&
        signingKeyId !in retiredKeyIds &&
        signingKeyBase64 !in retiredPublicKeys
}
