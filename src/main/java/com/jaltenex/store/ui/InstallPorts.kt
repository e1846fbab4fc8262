package com.jaltenex.store.ui

import com.jaltenex.store.core.ApkFacts
import com.jaltenex.store.core.DownloadManifest
import com.jaltenex.store.core.DownloadResult
import com.jaltenex.store.core.InstalledFacts
import com.jaltenex.store.core.ManifestRefusal
import com.jaltenex.store.core.ParsedManifest
import com.jaltenex.store.core.SeenManifest
import java.io.File
import java.io.IOException
import okhttp3.Call

/**
 * Every outside-world effect the install flow may have.
 */
interface InstallPorts {
    /** Whether the store page of [pkg] is currently shown. */
    fun pageShown(pkg: String): Boolean

    /** The stored revocation floor for [pkg]. */
    fun floor(pkg: String): Long

    /** The installed facts for one package. */
    @Throws(IOException::class)
    fun installed(pkg: String): InstalledFacts?

    /** A manifest already seen for [pkg], if any. */
    fun seen(pkg: String): SeenManifest?

    /** Records a manifest as seen for [pkg]. */
    fun rememberSeen(pkg: String, seen: SeenManifest)

    /** Raises the revocation floor for [pkg]. */
    fun raiseFloor(pkg: String, versionCode: Long)

    /** Fetches and parses the download manifest for [pkg]; [onCall] receives the live call. */
    @Throws(IOException::class)
    fun manifest(pkg: String, onCall: (Call) -> Unit): ParsedManifest?

    /** Checks a parsed manifest against policy; null when nothing refuses it. */
    fun policy(parsed: ParsedManifest, pkg: String, floor: Long): ManifestRefusal?

    /** Whether the manifest's signer is authoritative. */
    fun signerAuthoritative(m: DownloadManifest): Boolean

    /** Bytes of [m] already kept on disk. */
    fun bytesKept(m: DownloadManifest): Long

    /** Downloads the artifact of [m], reporting progress and honouring [stopped]. */
    fun download(
        m: DownloadManifest,
        onProgress: (Long) -> Unit,
        stopped: () -> Boolean,
        onCall: (Call) -> Unit,
    ): DownloadResult

    /** Deletes the download with the given hash. */
    fun deleteDownload(sha256: String)

    /** Removes kept downloads other than [keepSha256]. */
    fun sweep(keepSha256: String?)

    /** Reads the facts of a downloaded APK. */
    @Throws(IOException::class)
    fun apkFacts(apk: File): ApkFacts?

    /** Whether the app may request package installs. */
    fun canRequestInstalls(): Boolean

    /** Commits [apk] for installation. */
    @Throws(IOException::class)
    fun commit(apk: File, m: DownloadManifest, attemptId: Long, stopped: () -> Boolean)

    /** Abandons the install session [sessionId]. */
    fun abandon(sessionId: Int)

    /** Keeps an outcome for [pkg] to be shown later. */
    fun keepOutcome(pkg: String, ui: InstallUi)

    /** Takes the kept outcome for [pkg], if any. */
    fun takeOutcome(pkg: String): InstallUi?
}
