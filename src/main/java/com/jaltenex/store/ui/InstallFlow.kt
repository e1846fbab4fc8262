/*
 * Drives one app install at a time for the UI: begin opens an attempt and shows Preparing, run
 * fetches and checks the manifest, downloads with resume and busy waits, verifies the APK and
 * commits it, and onResult handles whatever the installer reports later. Every screen update goes
 * through screenLock and first checks that its attempt is still current or owned, so a replaced
 * attempt cannot overwrite the screen. Outcomes the user might miss are stored with keepOutcome
 * and handed back by storedOutcome. The letGo and stoppedBySystem sets decide whether a stopped
 * attempt ends as Cancelled or Interrupted and whether its outcome is stored.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.core.ApkFacts
import com.jaltenex.store.core.DownloadManifest
import com.jaltenex.store.core.DownloadResult
import com.jaltenex.store.core.InstallAttempt
import com.jaltenex.store.core.InstallAttempts
import com.jaltenex.store.core.InstallGate
import com.jaltenex.store.core.ManifestPolicy
import com.jaltenex.store.core.ManifestRefusal
import com.jaltenex.store.core.ParsedManifest
import com.jaltenex.store.core.SeenManifest
import com.jaltenex.store.data.ApiProblem
import com.jaltenex.store.install.InstallEvent
import com.jaltenex.store.install.InstallResult
import com.jaltenex.store.install.SystemPrompt
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** Failure code meaning the confirmation screen was never opened. */
const val CONFIRMATION_LOST = -2

/**
 * This is the longest single sleep, so a stop is noticed within this many milliseconds of any
 * wait.
 */
private const val WAIT_STEP_MILLIS = 250L

/**
 * Runs [open], handing any [RuntimeException] it throws to [failed] instead of letting it crash the app.
 */
fun launchGuarded(open: () -> Unit, failed: (RuntimeException) -> Unit) {
    try {
        open()
    } catch (error: RuntimeException) {
        failed(error)
    }
}

/**
 * Maps installer events to screen states. A failure gets CONFIRMATION_NOT_OPENED for
 * CONFIRMATION_LOST and STATUS_ plus the code otherwise, so Failed(3) becomes STATUS_3.
 */
fun InstallEvent.toUi(): InstallUi = when (this) {
    is InstallEvent.NeedsUser -> InstallUi.Handoff
    InstallEvent.Success -> InstallUi.Installed
    InstallEvent.Conflict -> InstallUi.Blocked(Block.CONFLICT, code = "INSTALL_FAILED_CONFLICT")
    InstallEvent.Cancelled -> InstallUi.Cancelled
    InstallEvent.Incompatible -> InstallUi.Blocked(Block.UNSUPPORTED)
    InstallEvent.Blocked -> InstallUi.Blocked(Block.SYSTEM_BLOCKED)
    is InstallEvent.Failed -> InstallUi.Blocked(
        Block.FAILED,
        code = if (code == CONFIRMATION_LOST) "CONFIRMATION_NOT_OPENED" else "STATUS_$code"
    )
}

/**
 * Every wait in the retry loops goes through sleepMillis, so tests can pass a fake that returns at
 * once.
 */
class InstallFlow(
    private val ports: InstallPorts,
    private val show: (InstallUi) -> Unit,
    private val confirm: (SystemPrompt) -> Unit,
    private val attempts: InstallAttempts = InstallAttempts(),
    private val sleepMillis: (Long) -> Unit = { Thread.sleep(it) },
) {

    /** Downloaded APKs handed to the installer, by attempt id. */
    private val committed = ConcurrentHashMap<Long, Committed>()

    // Added just before ports.commit and removed either when commit fails or in onResult, where
    // versionCode raises the floor after a Success.
    private class Committed(val apk: File, val versionCode: Long)

    // Holds the installer session awaiting user confirmation, or -1 when there is none. It is
    // volatile so that a value set in onResult is seen by whichever thread next calls
    // abandonPending.
    @Volatile private var pendingSession: Int = -1

    /** Guards publishing so a stale attempt cannot overwrite the current screen. */
    private val screenLock = Any()

    /** Attempts that were abandoned; their outcomes are not kept for the user. */
    private val letGo = ConcurrentHashMap.newKeySet<Long>()

    /** Attempts stopped by the system rather than by the user. */
    private val stoppedBySystem = ConcurrentHashMap.newKeySet<Long>()

    fun activePackage(): String? = attempts.active()?.packageId

    // Abandons any pending confirmation and marks the previous attempt as let go so its late
    // outcome is not stored, then takes the stored outcome for pkg out of the way. The new attempt
    // and the Preparing screen are created in one locked step, so a stale publish either lands
    // before Preparing or is refused.
    fun begin(pkg: String): InstallAttempt {
        abandonPending()
        attempts.active()?.let { letGo.add(it.id) }
        ports.takeOutcome(pkg)
        return synchronized(screenLock) {
            attempts.begin(pkg).also { show(InstallUi.Preparing) }
        }
    }

    fun stop() {
        // Marking the attempt as let go before stopping it makes stoppedEnd report Cancelled and
        // keeps its outcome out of storage.
        attempts.active()?.let { letGo.add(it.id) }
        attempts.stopCurrent()
    }

    fun stopBySystem() {
        // A system stop ends as Interrupted with the bytes kept, and run may still store that
        // outcome.
        attempts.active()?.let { stoppedBySystem.add(it.id) }
        attempts.stopCurrent()
    }

    fun storedOutcome(pkg: String): InstallUi? {
        val current = attempts.active()
        // While an unstopped attempt for this package is running, the live screen shows its state,
        // so no stored outcome is handed out.
        if (current != null && !current.stopped && current.packageId == pkg) return null
        return ports.takeOutcome(pkg)
    }

    fun leave() {
        attempts.active()?.let { letGo.add(it.id) }
        // Clearing the attempts and showing Idle in one locked step means no publish from the old
        // attempt can land after Idle.
        synchronized(screenLock) {
            attempts.clear()
            show(InstallUi.Idle)
        }
        abandonPending()
    }

    private fun abandonPending() {
        ports.abandon(pendingSession)
        pendingSession = -1
    }

    fun confirmationFailed() {
        abandonPending()
        val current = attempts.active() ?: return
        // The failure is published while the attempt is still current, and only then is the
        // attempt let go and stopped, so a late report for it stays out of storage.
        publish(current, InstallUi.Blocked(Block.FAILED, null, null, "CONFIRMATION_NOT_OPENED"))
        letGo.add(current.id)
        current.stop()
    }

    fun settingsFailed() {
        val current = attempts.active() ?: return
        publish(current, InstallUi.Blocked(Block.FAILED, null, null, "SETTINGS_NOT_OPENED"))
    }

    // Only the current attempt may change the screen, and the check and the show happen under the
    // same lock.
    private fun publish(a: InstallAttempt, ui: InstallUi) = synchronized(screenLock) {
        if (attempts.isCurrent(a)) show(ui)
    }

    fun run(attempt: InstallAttempt) {
        if (!attempts.isCurrent(attempt)) return

        // Any IOException or RuntimeException from the pipeline ends the attempt as a plain FAILED
        // block.
        val final = try {
            prepare(attempt)
        } catch (e: IOException) {
            InstallUi.Blocked(Block.FAILED)
        } catch (e: RuntimeException) {
            InstallUi.Blocked(Block.FAILED)
        }
        // A null result means the installer took over; its outcome arrives through onResult.
        if (final == null) return

        // The outcome is stored for later only when all of these hold: no user stop ended the
        // attempt, the attempt is still current, InstallMapping says the result must not be lost,
        // and the package page is not showing. A system-stopped attempt still qualifies; a
        // user-cancelled one does not.
        if ((!attempt.stopped || stoppedBySystem.contains(attempt.id)) &&
            attempts.isCurrent(attempt) && InstallMapping.mustNotBeLost(final) &&
            !ports.pageShown(attempt.packageId)) {
            ports.keepOutcome(attempt.packageId, final)
        }

        publish(attempt, final)
    }

    private fun prepare(attempt: InstallAttempt): InstallUi? {
        val pkg = attempt.packageId

        // One busy budget covers both the manifest fetch and the download, so busy waits in both
        // phases draw on the same allowance.
        val busy = BusyBudget()
        val parsed = when (val fetched = manifestWhenThereIsRoom(attempt, busy)) {
            is ManifestFetch.Refused -> return fetched.ui
            is ManifestFetch.Got -> fetched.parsed
        }

        val installed = ports.installed(pkg)

        // The floor is the higher of the stored floor and the installed version; a stored 12 and
        // an installed 15 give 15, and with nothing installed the stored floor is used against 0.
        val floor = maxOf(ports.floor(pkg), installed?.versionCode ?: 0L)
        policyBlock(parsed, pkg, floor)?.let { return it }
        val m = parsed.manifest

        // The replay check compares against the previously seen manifest before this one is
        // remembered. In the other order it would compare the manifest with itself.
        if (ManifestPolicy.isReplay(m, ports.seen(pkg))) return InstallUi.Blocked(Block.DOWNGRADE)
        ports.rememberSeen(pkg, SeenManifest(m.versionCode))

        // When the gate finds the package already installed, nothing is downloaded and sweep is
        // called with null instead of the manifest hash.
        if (InstallGate.alreadyInstalled(m, installed, ports.signerAuthoritative(m))) {
            ports.sweep(null)
            return InstallUi.AlreadyInstalled
        }

        ports.sweep(m.sha256)
        // A null result means a stop arrived during a wait; the end state then uses the byte count
        // that ports.bytesKept reports for this manifest.
        val download = downloadWhenThereIsRoom(attempt, m, busy) ?: return stoppedEnd(attempt, ports.bytesKept(m))
        // An Interrupted result reaching this point means either a stop or a spent resume budget,
        // and only the second case is shown as a resumable Interrupted.
        return when (download) {
            is DownloadResult.Interrupted ->
                if (attempt.stopped) stoppedEnd(attempt, download.bytesKept) else InstallUi.Interrupted(download.bytesKept)
            is DownloadResult.Stopped -> stoppedEnd(attempt, download.bytesKept)
            is DownloadResult.Mismatch ->
                InstallUi.Blocked(Block.HASH, download.expected, download.actual)
            is DownloadResult.Http -> InstallMapping.forProblem(download.status, download.code)
            is DownloadResult.Complete -> afterDownload(attempt, download.file, m, floor, parsed)
        }
    }

    /** Fetches the manifest, waiting out busy answers while the budget allows. */
    private fun manifestWhenThereIsRoom(attempt: InstallAttempt, busy: BusyBudget): ManifestFetch {
        while (true) {
            try {
                val parsed = ports.manifest(attempt.packageId, attempt::bind)
                return if (parsed != null) {
                    ManifestFetch.Got(parsed)
                } else {
                    ManifestFetch.Refused(InstallUi.Blocked(Block.UNTRUSTED))
                }
            } catch (e: ApiProblem) {
                val blocked = InstallMapping.forProblem(e.status, e.code)
                // Only BUSY answers are retried; every other API problem ends the fetch with its
                // mapped block.
                if (blocked.why != Block.BUSY) return ManifestFetch.Refused(blocked)

                // busy.next is given retryAfterSeconds and returns a wait in seconds, or null once
                // the budget is spent, which ends the fetch with the BUSY block.
                val wait = busy.next(e.retryAfterSeconds) ?: return ManifestFetch.Refused(blocked)
                publish(attempt, InstallUi.WaitingForTurn)
                // A stop during the wait ends with zero bytes kept, because nothing has been
                // downloaded yet; otherwise the loop fetches again.
                if (!sleepUnlessStopped(attempt, wait * 1000)) {
                    return ManifestFetch.Refused(stoppedEnd(attempt, 0))
                }
            } catch (e: IOException) {
                // A network error that follows a stop counts as the stop, not as NETWORK.
                return ManifestFetch.Refused(
                    if (attempt.stopped) stoppedEnd(attempt, 0) else InstallUi.Blocked(Block.NETWORK),
                )
            }
        }
    }

    /**
     * Downloads the package, resuming after interruptions and waiting out busy
     * answers. Returns `null` when the attempt was stopped during a wait.
     */
    private fun downloadWhenThereIsRoom(
        attempt: InstallAttempt,
        m: DownloadManifest,
        busy: BusyBudget,
    ): DownloadResult? {
        // The resume budget starts fresh with each call, while the busy budget is shared with the
        // manifest phase.
        val budget = ResumeBudget()
        // Turns true after the first reconnect so that later Downloading states report a resumed
        // download.
        var resumed = false
        while (true) {
            // Progress is a whole percent of sizeBytes, so 30000 of 120000 bytes gives 25; a size
            // of 0 or less reports 0 instead of dividing by zero. The stopped lambda lets the port
            // end the transfer once the attempt is stopped.
            val result = ports.download(
                m,
                onProgress = { downloaded ->
                    publish(
                        attempt,
                        InstallUi.Downloading(
                            if (m.sizeBytes > 0) (downloaded * 100 / m.sizeBytes).toInt() else 0,
                            resumed,
                        ),
                    )
                },
                stopped = { attempt.stopped },
                onCall = attempt::bind,
            )

            // Only an interruption the user did not cause is resumed. budget.next decides from
            // bytesKept how long to wait, or returns null, in which case the Interrupted result is
            // returned.
            if (result is DownloadResult.Interrupted && !attempt.stopped) {
                val wait = budget.next(result.bytesKept)
                if (wait != null) {
                    publish(
                        attempt,
                        InstallUi.Reconnecting(
                            if (m.sizeBytes > 0) (result.bytesKept * 100 / m.sizeBytes).toInt() else 0,
                        ),
                    )
                    // A stop during the reconnect wait returns null, which prepare turns into the
                    // stopped end state.
                    if (!sleepUnlessStopped(attempt, wait * 1000)) return null
                    resumed = true
                    continue
                }
            } else if (result is DownloadResult.Http) {
                // HTTP busy answers wait on the shared busy budget and then restart the download;
                // other HTTP results, or a spent budget, are returned as they are.
                if (InstallMapping.forProblem(result.status, result.code).why == Block.BUSY) {
                    val wait = busy.next(result.retryAfterSeconds)
                    if (wait != null) {
                        publish(attempt, InstallUi.WaitingForTurn)
                        if (!sleepUnlessStopped(attempt, wait * 1000)) return null
                        continue
                    }
                }
            }

            return result
        }
    }

    // A system stop ends as Interrupted with the bytes kept, while a user stop ends as Cancelled.
    private fun stoppedEnd(attempt: InstallAttempt, bytesKept: Long): InstallUi =
        if (stoppedBySystem.contains(attempt.id)) {
            InstallUi.Interrupted(bytesKept)
        } else {
            InstallUi.Cancelled
        }

    /** Sleeps in slices of at most 250 ms so that a stop cuts the wait short. */
    private fun sleepUnlessStopped(attempt: InstallAttempt, millis: Long): Boolean {
        // For example, 600 ms sleeps 250, 250, then 100, checking the stop flag before each slice;
        // 0 ms sleeps nothing.
        var remaining = millis
        while (remaining > 0) {
            if (attempt.stopped) return false
            val slice = minOf(remaining, WAIT_STEP_MILLIS)
            sleepMillis(slice)
            remaining -= slice
        }
        // This catches a stop that arrived during the last slice.
        return !attempt.stopped
    }

    private fun afterDownload(
        attempt: InstallAttempt,
        apk: File,
        m: DownloadManifest,
        floor: Long,
        parsed: ParsedManifest,
    ): InstallUi? {
        publish(attempt, InstallUi.Verifying)

        // The manifest policy is applied again after the download, with the same floor, before the
        // file goes to the gate.
        policyBlock(parsed, m.packageId, floor)?.let { return it }

        // An unreadable APK reaches the gate as null facts instead of throwing, and a gate refusal
        // deletes the downloaded file.
        val result = InstallGate.decide(readApk(apk), m, ports.installed(m.packageId), ports.signerAuthoritative(m))
        InstallMapping.forGate(result)?.let {
            apk.delete()
            return it
        }

        // A stop before handoff keeps the file, and its length is reported as the bytes kept.
        if (attempt.stopped) return stoppedEnd(attempt, apk.length())

        if (!ports.canRequestInstalls()) return InstallUi.NeedsPermission

        publish(attempt, InstallUi.Handoff)
        // The entry is recorded before commit so that onResult finds the file and version code
        // even if the installer reports before commit returns.
        committed[attempt.id] = Committed(apk, m.versionCode)
        return try {
            ports.commit(apk, m, attempt.id) { attempt.stopped }
            // Returning null tells run that the installer now owns the outcome, which arrives
            // through onResult.
            null
        } catch (e: IOException) {
            committed.remove(attempt.id)
            if (attempt.stopped) stoppedEnd(attempt, apk.length()) else
                InstallUi.Blocked(Block.FAILED)
        }
    }

    private fun readApk(apk: File): ApkFacts? =
        try {
            ports.apkFacts(apk)
        } catch (e: RuntimeException) {
            null
        }

    // Any refusal without its own block becomes UNTRUSTED, with the refusal's name as the code.
    private fun policyBlock(parsed: ParsedManifest, pkg: String, floor: Long): InstallUi? =
        when (val refusal = ports.policy(parsed, pkg, floor)) {
            null -> null
            ManifestRefusal.EXPIRED -> InstallUi.Blocked(Block.EXPIRED)
            ManifestRefusal.DOWNGRADE -> InstallUi.Blocked(Block.DOWNGRADE)
            ManifestRefusal.UNSUPPORTED_SDK -> InstallUi.Blocked(Block.UNSUPPORTED)
            else -> InstallUi.Blocked(Block.UNTRUSTED, null, null, refusal.name)
        }

    fun onResult(r: InstallResult) {
        // owns decides whether the screen changes and whether a file is deleted at once or kept
        // for a live attempt.
        val owns = attempts.owns(r.attemptId, r.packageId)
        val pkg = r.packageId

        if (r.event is InstallEvent.NeedsUser) {
            // For the owned attempt the session is remembered so that begin, leave or
            // confirmationFailed can abandon it, and the system prompt is launched through
            // confirm.
            if (owns) {
                pendingSession = r.sessionId
                confirm(r.event.prompt)
                showIfOwned(r)
                return
            }
            // A confirmation request for an attempt that is no longer current is abandoned. Unless
            // that attempt was let go, a CONFIRMATION_NOT_OPENED failure is stored so the user
            // still learns of it.
            ports.abandon(r.sessionId)

            val stray = pkg != null && r.attemptId !in letGo
            if (stray) ports.keepOutcome(pkg!!, InstallEvent.Failed(CONFIRMATION_LOST).toUi())
            return
        }

        val entry = committed.remove(r.attemptId)
        // Only after Success, Conflict or Incompatible is the downloaded file cleaned up, and only
        // Success raises the floor to the committed version code.
        val trusted = r.event == InstallEvent.Success ||
            r.event == InstallEvent.Conflict || r.event == InstallEvent.Incompatible
        if (trusted && pkg != null) {
            if (entry != null) {
                if (r.event == InstallEvent.Success) ports.raiseFloor(pkg, entry.versionCode)
                if (owns) {
                    entry.apk.delete()
                } else {
                    // For a report about an old attempt, the file is kept while an unstopped
                    // attempt for the same package is running.
                    val current = attempts.active()
                    if (current == null || current.stopped || current.packageId != pkg) {
                        entry.apk.delete()
                    }
                }
            } else if (r.sha256 != null) {
                // Without a committed entry, the download is deleted by its hash unless the active
                // attempt is for this package.
                val current = attempts.active()
                if (current?.packageId != pkg) ports.deleteDownload(r.sha256)
            }
        }

        // Cancelled outcomes are never stored. A Success is stored even for a let-go attempt, and
        // any other event only if its attempt was not let go.
        val reachesTheUser = r.event != InstallEvent.Cancelled &&
            (r.event == InstallEvent.Success || r.attemptId !in letGo)
        // An owned outcome is not stored while the package page is showing, because showIfOwned
        // puts it on screen.
        if (pkg != null && reachesTheUser && !(owns && ports.pageShown(pkg))) {
            ports.keepOutcome(pkg, r.event.toUi())
        }

        if (owns) {
            pendingSession = -1
            showIfOwned(r)
        }
    }

    // Ownership is checked again under the lock, so an attempt replaced since onResult began
    // cannot change the screen.
    private fun showIfOwned(r: InstallResult) = synchronized(screenLock) {
        if (attempts.owns(r.attemptId, r.packageId)) show(r.event.toUi())
    }

    // Lets prepare either continue with the parsed manifest or return the refusal's screen state
    // at once.
    private sealed interface ManifestFetch {
        class Got(val parsed: ParsedManifest) : ManifestFetch
        class Refused(val ui: InstallUi) : ManifestFetch
    }
}
