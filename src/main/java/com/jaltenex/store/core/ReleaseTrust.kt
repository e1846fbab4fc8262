package com.jaltenex.store.core

/**
 * Trust configuration for the release build: manifests must verify under the
 * pinned signing key or the backup key, dev-only manifests are refused, and
 * cleartext is never allowed.
 *
 * These keys are PUBLIC — extracting them from the APK grants nothing.
 */
object ReleaseTrust : BuildTrust {
    override val devLabel: String? = null
    override val obeysKeyReplacements: Boolean = true
    /**
     * keyId and publicKey must equal SIGNING_KEY_ID and SIGNING_PUBLIC_KEY; keep them in step.
     */
    private val keys = TrustedKeys(
        TrustAnchors(
            signingKeyId = "kms-bbcf6933-07f8-482d-8d6a-48873a233eb2",
            signingKeyBase64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhjYNkSGC+aFKIoEL3yZUuc3xZrPNOWa8tO+pDxRcuQJccnzk7aroX6s++81vT0XygEmPX4dwIIXga/aT72xWsw==",
            backupKey = BACKUP_PUBLIC_KEY,
        ),
    )

    /**
     * Dev-only manifests are refused before any signature check, so even a valid signature cannot
     * admit them.
     */
    override fun verifyManifest(manifest: DownloadManifest, canonical: ByteArray): TrustDecision =
        if (manifest.devOnly) TrustDecision.DEV_REFUSED else keys.verifyManifest(manifest, canonical)

    override fun attachKeyState(store: KeyStateStore) = keys.attach(store)

    override fun acceptKeyReplacements(feed: String): List<KeyReplacementDecision> =
        keys.accept(feed)

    // Release is HTTPS-only regardless of host.
    override fun allowsCleartext(host: String): Boolean = false

    override fun signerDigestAuthoritative(manifest: DownloadManifest): Boolean = true
}
