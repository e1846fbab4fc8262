package com.jaltenex.store.core

import java.net.URI
import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ManifestPolicy {
    /**
     * Returns the first refusal in this order, or null when the manifest is accepted.
     */
    fun check(
        parsed: ParsedManifest,
        expectedPackage: String,
        now: Instant,
        trust: BuildTrust,
        versionFloor: Long,
        deviceSdk: Int,
    ): ManifestRefusal? {
        val m = parsed.manifest

        // Authenticity — before ANY manifest field is trusted, including the package
        // name. Untrusted means untrusted: same refusal as a forgery.
        if (trust.verifyManifest(m, parsed.canonical) != TrustDecision.TRUSTED) return ManifestRefusal.UNTRUSTED

        if (m.packageId != expectedPackage) return ManifestRefusal.WRONG_PACKAGE
        if (!m.sha256.matches(SHA256) || !m.signerCertSha256.matches(SHA256) || !ancestorsWellFormed(m) ||
            m.sizeBytes <= 0 || m.versionCode <= 0 || !m.expiresAt.isAfter(m.issuedAt)
        ) return ManifestRefusal.MALFORMED

        // The size bound is checked before the validity window.
        if (m.sizeBytes > MAX_APK_BYTES) return ManifestRefusal.TOO_LARGE

        // Expiry is exclusive: now equal to expiresAt already counts as expired.
        if (now >= m.expiresAt) return ManifestRefusal.EXPIRED
        // issuedAt may be up to 300 seconds ahead of now to tolerate clock skew.
        if (m.issuedAt.isAfter(now.plusSeconds(CLOCK_SKEW_SECONDS))) return ManifestRefusal.NOT_YET_VALID

        // java.net.URI and OkHttp must both parse the URL and agree on its host, so the two
        // parsers cannot disagree about the download target.
        val uri = runCatching { URI(m.apkUrl) }.getOrNull() ?: return ManifestRefusal.INSECURE_URL
        val parsedUrl = m.apkUrl.toHttpUrlOrNull() ?: return ManifestRefusal.INSECURE_URL
        if (uri.host == null || !uri.host.equals(parsedUrl.host, ignoreCase = true)) return ManifestRefusal.INSECURE_URL
        // Plain http is only allowed for a host the trust explicitly permits.
        if (uri.scheme != "https" && !(uri.scheme == "http" && trust.allowsCleartext(uri.host))) return ManifestRefusal.INSECURE_URL

        // A versionCode equal to the floor is allowed.
        if (m.versionCode < versionFloor) return ManifestRefusal.DOWNGRADE
        // An absent minSdk counts as 0, so it always passes.
        if ((m.minSdk ?: 0) > deviceSdk) return ManifestRefusal.UNSUPPORTED_SDK

        return null
    }

    // A well-formed ancestor list is pure lowercase hex, within the count cap,
    // never contains the leaf, and is strictly increasing (which also makes
    // duplicates impossible).
    private fun ancestorsWellFormed(m: DownloadManifest): Boolean {
        // Same cap as MAX_SIGNER_ANCESTORS.
        if (m.signerAncestorsSha256.size > 64) return false
        if (!m.signerAncestorsSha256.all { it.matches(SHA256) }) return false
        if (m.signerCertSha256 in m.signerAncestorsSha256) return false
        // String comparison; for equal-length lowercase hex this matches numeric order.
        return m.signerAncestorsSha256.zipWithNext().all { (a, b) -> a < b }
    }

    private const val CLOCK_SKEW_SECONDS = 300L

    /**
     * Only a strictly lower versionCode is a replay; the same version is not.
     */
    fun isReplay(m: DownloadManifest, seen: SeenManifest?): Boolean =
        seen != null && m.versionCode < seen.versionCode
}
