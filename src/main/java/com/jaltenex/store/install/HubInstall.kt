package com.jaltenex.store.install

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.jaltenex.store.BuildConfig
import com.jaltenex.store.core.ApkDownloader
import com.jaltenex.store.core.DownloadManifest
import com.jaltenex.store.core.HubHttp
import com.jaltenex.store.core.InstallAttempts
import com.jaltenex.store.core.KeyReplacementDecision
import com.jaltenex.store.core.KeyReplacementFetch
import com.jaltenex.store.core.ManifestPolicy
import com.jaltenex.store.core.ManifestRefusal
import com.jaltenex.store.core.ParsedManifest
import com.jaltenex.store.core.SeenManifest
import com.jaltenex.store.core.activeTrust
import com.jaltenex.store.data.CatalogueClient
import com.jaltenex.store.data.ListingSources
import com.jaltenex.store.data.MediaClient
import com.jaltenex.store.data.SuspensionClient
import com.jaltenex.store.data.SuspensionSource
import com.jaltenex.store.data.activeCatalogueStandIn
import com.jaltenex.store.data.activeSuspensionStandIn
import com.jaltenex.store.ui.Block
import com.jaltenex.store.ui.CONFIRMATION_LOST
import com.jaltenex.store.ui.InstallFlow
import com.jaltenex.store.ui.InstallMapping
import com.jaltenex.store.ui.InstallPorts
import com.jaltenex.store.ui.InstallUi
import com.jaltenex.store.ui.SerialJobs
import com.jaltenex.store.ui.toUi
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Process-wide singleton over the Application context that owns the install
 * flow and the state the install screens read.
 */
class HubInstall private constructor(private val app: Application) {

    /** Version code and hash of a manifest that passed the policy check. */
    data class CheckedHash(val versionCode: Long, val sha256: String)

    /** What the sheet shows, and which listing it is about. */
    data class Screen(val pkg: String?, val ui: InstallUi)

    /**
     * A single client is shared by the catalogue, media, suspension, key and download calls below.
     */
    private val http: OkHttpClient = HubHttp.client()

    val catalogue = CatalogueClient(http, BuildConfig.API_BASE_URL)
    val media = MediaClient(http, BuildConfig.API_BASE_URL)
    val memory = InstallMemory(app)
    val suspensions: SuspensionSource = activeSuspensionStandIn
        ?: SuspensionClient(http, BuildConfig.API_BASE_URL)
    internal val listings = ListingSources(catalogue, activeCatalogueStandIn)

    private val _checkedHashes = MutableStateFlow<Map<String, CheckedHash>>(emptyMap())
    val checkedHashes: StateFlow<Map<String, CheckedHash>> = _checkedHashes.asStateFlow()

    private val downloader = ApkDownloader(http, File(app.filesDir, "downloads"))
    private val attempts = InstallAttempts()

    /**
     * This block runs after the properties above it are set, so it may use app, but not the state
     * declared after it.
     */
    init {
        // Without attached key state the trust refuses every manifest.
        if (activeTrust.obeysKeyReplacements && !activeTrust.attachKeyState(SigningKeyMemory(app))) {
            Log.e("StoreKeys", "signing key state refused, so every manifest is refused")
        }
    }
    private val _screen = MutableStateFlow(Screen(null, InstallUi.Idle))
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    val confirm = MutableStateFlow<SystemPrompt?>(null)

    /** Installs in flight. */
    val running = MutableStateFlow(0)

    /** An outcome for a page whose install is not the one on screen. */
    private val _stored = MutableStateFlow<Screen?>(null)
    val stored: StateFlow<Screen?> = _stored.asStateFlow()

    /**
     * Volatile because pageShown reads these from the install worker thread, while the page
     * setters run elsewhere.
     */
    @Volatile private var page: String? = null

    @Volatile var visible = false

    /** Fetches and applies signing key replacements, synchronously. */
    fun refreshSigningKeys(onCall: (Call) -> Unit = {}) {
        if (!activeTrust.obeysKeyReplacements) return
        // A null envelope means there is nothing to apply, and the current keys stay as they are.
        val envelope = KeyReplacementFetch.fetch(http, BuildConfig.API_BASE_URL, onCall)
            ?: return
        val result = activeTrust.acceptKeyReplacements(envelope)
        if (result.isEmpty()) return
        // REPLAY and SUPERSEDED count as accepted. Any other decision is only logged; nothing is
        // thrown, and the manifest fetch still goes ahead.
        val accepted = result.all {
            it == KeyReplacementDecision.APPLIED ||
                it == KeyReplacementDecision.REPLAY ||
                it == KeyReplacementDecision.SUPERSEDED
        }
        if (!accepted) Log.w("StoreKeys", "key replacement refused: $result")
    }

    /** The Android side of the install flow: network, storage, package manager and notifications. */
    val flow = InstallFlow(
        object : InstallPorts {
            override fun manifest(pkg: String, onCall: (Call) -> Unit): ParsedManifest? {
                // Keys are refreshed before the manifest fetch, so the policy check runs against
                // any replacement accepted just now.
                refreshSigningKeys(onCall)
                return catalogue.manifest(pkg, onCall)
            }

            override fun installed(pkg: String) = PackageFacts.installed(app, pkg)

            override fun floor(pkg: String) = memory.floor(pkg)

            override fun raiseFloor(pkg: String, versionCode: Long) = memory.raiseFloor(pkg, versionCode)

            override fun seen(pkg: String) = memory.seen(pkg)

            override fun rememberSeen(pkg: String, seen: SeenManifest) = memory.rememberSeen(pkg, seen)

            override fun policy(parsed: ParsedManifest, pkg: String, floor: Long): ManifestRefusal? {
                val refused = ManifestPolicy.check(parsed, pkg, Instant.now(), activeTrust, floor, Build.VERSION.SDK_INT)
                // Remember the hash the check just accepted for this package.
                if (refused == null) {
                    // Atomic merge. A later accepted manifest for the same package replaces the
                    // earlier entry, and a refusal never removes one.
                    _checkedHashes.update {
                        it + (pkg to CheckedHash(parsed.manifest.versionCode, parsed.manifest.sha256))
                    }
                }
                return refused
            }

            override fun sweep(keepSha256: String?) {
                downloader.sweep(keepSha256)
                InstallHandoff.abandonLeftovers(app)
            }

            override fun download(m: DownloadManifest, onProgress: (Long) -> Unit, stopped: () -> Boolean, onCall: (Call) -> Unit) =
                downloader.download(m, onProgress, stopped, onCall)

            override fun apkFacts(apk: File) = PackageFacts.ofArchive(app, apk)

            override fun signerAuthoritative(m: DownloadManifest) = activeTrust.signerDigestAuthoritative(m)

            override fun canRequestInstalls() = app.packageManager.canRequestPackageInstalls()

            override fun commit(apk: File, m: DownloadManifest, attemptId: Long, stopped: () -> Boolean) =
                try { InstallHandoff.commit(app, apk, m.packageId, m.sha256, m.versionCode, attemptId, stopped) }
                catch (e: IOException) { Log.w("StoreInstall", "handoff failed", e); throw e }

            override fun bytesKept(m: DownloadManifest) = downloader.bytesKept(m.sha256)

            override fun abandon(sessionId: Int) = InstallHandoff.abandon(app, sessionId)

            // Both must hold: the app is visible and this package's page is the one shown.
            override fun pageShown(pkg: String) = visible && page == pkg

            override fun keepOutcome(pkg: String, ui: InstallUi) {
                memory.keepOutcome(pkg, ui)
                HubNotifications.outcome(app, pkg, ui)
            }

            override fun takeOutcome(pkg: String) = memory.takeOutcome(pkg)

            override fun deleteDownload(sha256: String) = downloader.delete(sha256)
        },
        { _screen.value = Screen(attempts.active()?.packageId, it) },
        {
            confirm.value = it
            if (!visible) {
                attempts.active()?.let { attempt ->
                    // Nobody is looking: notify, and keep an outcome for the page.
                    HubNotifications.readyToConfirm(app, attempt.packageId)
                    // This is kept so the page shows a failure if the prompt is never answered.
                    // confirmationOpened takes it back.
                    memory.keepOutcome(attempt.packageId, InstallEvent.Failed(CONFIRMATION_LOST).toUi())
                }
            }
        },
        attempts,
    )

    /** Starts an install of [pkg], unless one for it is already busy. */
    fun start(pkg: String, title: String) {
        // Only an install busy on the sheet blocks this, so a start for another package goes
        // ahead.
        if (activeBusyPackage() == pkg) return
        memory.rememberTitle(pkg, title)
        _stored.value = null
        val attempt = flow.begin(pkg)
        // The count is raised before launch and lowered in finally, so it stays balanced when run
        // throws.
        running.update { it + 1 }
        serial.launch {
            try {
                flow.run(attempt)
            } finally {
                running.update { it - 1 }
            }
        }
        DownloadService.start(app)
    }

    /** The package whose install is busy on the sheet, if any. */
    fun activeBusyPackage(): String? {
        val current = screen.value
        // A settled state on the sheet does not count as busy.
        return current.pkg?.takeIf { InstallMapping.isBusy(current.ui) }
    }

    /** Stop answering to the page that was shown. */
    fun forgetPage() {
        page = null
    }

    /**
     * Settings did not open. The flow handles it when the sheet is about [pkg];
     * otherwise a failure is stored for that page.
     */
    fun settingsFailed(pkg: String) {
        if (screen.value.pkg == pkg) flow.settingsFailed() else _stored.value =
            Screen(pkg, InstallUi.Blocked(Block.FAILED, code = "SETTINGS_NOT_OPENED"))
    }

    /** The system confirmation was opened: drop the outcome kept for the active attempt. */
    fun confirmationOpened() {
        attempts.active()?.let { memory.takeOutcome(it.packageId) }
    }

    /** Remember which installable listing is on screen. */
    fun showPage(pkg: String?) {
        page = pkg
        _stored.value = null
        val current = _screen.value
        // The flow is left only when the sheet is about another package and is neither busy nor in
        // Handoff. Those keep their sheet.
        if (current.pkg != null && current.pkg != pkg && !InstallMapping.isBusy(current.ui) && current.ui != InstallUi.Handoff) {
            flow.leave()
            confirm.value = null
        }
        pkg?.let(::showStored)
    }

    /** Show a stored outcome for [pkg], unless its install is busy on the sheet. */
    fun showStored(pkg: String) {
        val current = _screen.value
        if (current.pkg == pkg) {
            // The sheet already shows this package, so a kept outcome is dropped rather than shown
            // twice.
            if (!InstallMapping.isBusy(current.ui)) memory.takeOutcome(pkg)
        } else {
            flow.storedOutcome(pkg)?.let { _stored.value = Screen(pkg, it) }
        }
    }

    /**
     * Declared after flow, but it is only used by start(), which runs after construction finishes.
     */
    private val serial = SerialJobs(CoroutineScope(SupervisorJob() + Dispatchers.IO), Dispatchers.IO)

    companion object {
        @Volatile private var instance: HubInstall? = null

        // Double-checked locking on the volatile field creates one instance. The application
        // context is kept so no Activity is held. The cast throws if the application context is
        // not an Application.
        fun get(ctx: Context): HubInstall =
            instance ?: synchronized(this) {
                instance ?: HubInstall(ctx.applicationContext as Application).also { instance = it }
            }
    }
}
