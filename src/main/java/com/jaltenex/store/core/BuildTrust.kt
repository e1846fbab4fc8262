package com.jaltenex.store.core

/** Build-specific trust rules. */
interface BuildTrust {
    /** Label shown for this build's mode. */
    val devLabel: String?

    /** Whether this build obeys key replacements; false by default. */
    val obeysKeyReplacements: Boolean
        get() = false

    /** Attaches a key-state store; returns whether it was attached. Not attached by default. */
    fun attachKeyState(store: KeyStateStore): Boolean = false

    /** Decisions on key replacements for [feed]; by default only [KeyReplacementDecision.NOT_CONFIGURED]. */
    fun acceptKeyReplacements(feed: String): List<KeyReplacementDecision> =
        listOf(KeyReplacementDecision.NOT_CONFIGURED)

    /**
     * Unlike the key-replacement members, this has no default, so every build must state its own
     * per-host cleartext rule.
     */
    fun allowsCleartext(host: String): Boolean

    /** Whether the signer digest in [manifest] is to be treated as authoritative. */
    fun signerDigestAuthoritative(manifest: DownloadManifest): Boolean

    /** Checks [manifest] against its [canonical] bytes and returns the resulting trust decision. */
    fun verifyManifest(manifest: DownloadManifest, canonical: ByteArray): TrustDecision
}
