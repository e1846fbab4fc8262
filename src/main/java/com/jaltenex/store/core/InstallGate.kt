package com.jaltenex.store.core

/**
 * Compares the APK's facts against the manifest and what, if anything, is already
 * installed.
 */
object InstallGate {
    /**
     * @param manifestSignerAuthoritative whether the manifest's signer claim must be
     *   matched by the APK.
     */
    fun decide(
        apk: ApkFacts?,
        manifest: DownloadManifest,
        installed: InstalledFacts?,
        manifestSignerAuthoritative: Boolean,
    ): GateResult {
        val a = apk ?: return GateResult.Unreadable
        // An APK with no signers cannot pass any signer check below, so it counts as unreadable.
        if (a.signers.isEmpty()) return GateResult.Unreadable
        if (a.packageName != manifest.packageId) return GateResult.WrongPackage
        if (a.versionCode != manifest.versionCode) return GateResult.WrongVersion
        // Package and version must match the manifest before any signer comparison.
        if (manifestSignerAuthoritative && !signerStated(a, manifest)) {
            return GateResult.ManifestSignerMismatch
        }
        installed?.let {
            // Signer compatibility is checked before the version comparisons, so an APK with a
            // foreign signer reports IncompatibleSigner rather than Downgrade or AlreadyInstalled.
            if (!signerCompatible(a, it.signers)) return GateResult.IncompatibleSigner
            if (a.versionCode < it.versionCode) return GateResult.Downgrade
            if (a.versionCode == it.versionCode) return GateResult.AlreadyInstalled
        }
        return GateResult.Allow
    }

    /**
     * True when [installed] has the manifest's version and exactly the manifest's signer,
     * and the manifest's signer claim is authoritative.
     */
    fun alreadyInstalled(
        manifest: DownloadManifest,
        installed: InstalledFacts?,
        manifestSignerAuthoritative: Boolean,
    ): Boolean =
        installed != null &&
            installed.versionCode == manifest.versionCode &&
            manifestSignerAuthoritative &&
            installed.signers == setOf(manifest.signerCertSha256)

    /**
     * The APK carries the manifest's declared signer, or has a single signer that is
     * listed among the manifest's signer ancestors.
     */
    private fun signerStated(a: ApkFacts, m: DownloadManifest): Boolean =
        m.signerCertSha256 in a.signers ||
            (a.signers.size == 1 && a.signers.first() in m.signerAncestorsSha256)

    /**
     * Whether an APK signed with [apk]'s signers may update an app signed with
     * [installed]: the same signer set, or a single installed signer found in the APK's
     * signing lineage.
     */
    fun signerCompatible(apk: ApkFacts, installed: Set<String>): Boolean =
        apk.signers == installed ||
            (installed.size == 1 && installed.first() in apk.lineage)
}
