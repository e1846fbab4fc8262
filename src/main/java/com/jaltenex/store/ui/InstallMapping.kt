package com.jaltenex.store.ui

import com.jaltenex.store.core.GateResult
import com.jaltenex.store.core.ProblemCode

/**
 * The pure, Android-free decisions behind install recovery.
 */
object InstallMapping {

    /**
     * True while work is in progress (preparing, waiting, downloading, reconnecting or
     * verifying); false for rest and terminal states.
     */
    fun isBusy(s: InstallUi): Boolean = when (s) {
        InstallUi.Preparing,
        InstallUi.WaitingForTurn,
        is InstallUi.Downloading,
        is InstallUi.Reconnecting,
        InstallUi.Verifying -> true
        else -> false
    }

    /** The 503 wait-and-retry cap. */
    const val BUSY_MAX_WAIT_SECONDS = 90L

    /**
     * Example: a Retry-After of 120 waits 30 seconds, 0 or a negative value waits 1, and none
     * waits 5.
     */
    private const val BUSY_DEFAULT_WAIT_SECONDS = 5L
    private const val BUSY_LONGEST_WAIT_SECONDS = 30L

    /**
     * How long one wait-and-retry waits before its automatic retry. The server's
     * `Retry-After` is taken only as a hint and kept within 1..[BUSY_LONGEST_WAIT_SECONDS];
     * an absent hint falls back to the default.
     */
    fun busyWaitSeconds(retryAfter: Long?): Long =
        (retryAfter ?: BUSY_DEFAULT_WAIT_SECONDS).coerceIn(1, BUSY_LONGEST_WAIT_SECONDS)

    /**
     * Maps a failed retrieval to a blocked state. The problem code is first sanitized by
     * [ProblemCode.safe]; a `503` without a usable code is treated as busy ([Block.BUSY]),
     * a `404` or `artifact_unavailable` as permanent ([Block.UNAVAILABLE]), anything else as
     * a network failure. Without a code, `HTTP_<status>` is reported instead.
     */
    fun forProblem(status: Int, rawCode: String?): InstallUi.Blocked {
        // A code that safe() rejects compares as null below, so it is reported as HTTP_<status>.
        val code = ProblemCode.safe(rawCode)
        // Named codes are checked before the status, so manifest_expired on a 404 is EXPIRED, not
        // UNAVAILABLE.
        if (code == "manifest_expired") return InstallUi.Blocked(Block.EXPIRED, code = code)
        if (code == "downloads_busy") return InstallUi.Blocked(Block.BUSY, code = code)
        // A 503 carrying some other code is not busy; it falls through to NETWORK.
        if (status == 503 && code == null) {
            return InstallUi.Blocked(Block.BUSY, code = "HTTP_503")
        }
        if (status == 404 || code == "artifact_unavailable") {
            // Example: a 404 without a code reports "HTTP_404".
            return InstallUi.Blocked(Block.UNAVAILABLE, code = code ?: "HTTP_$status")
        }
        return InstallUi.Blocked(Block.NETWORK, code = code ?: "HTTP_$status")
    }

    /** Maps a blocking install gate to a concrete, explained terminal state. */
    fun forGate(g: GateResult): InstallUi? = when (g) {
        // Null means the gate does not block, so no terminal state replaces the flow.
        GateResult.Allow -> null
        GateResult.AlreadyInstalled -> InstallUi.AlreadyInstalled
        GateResult.Downgrade -> InstallUi.Blocked(Block.DOWNGRADE)
        GateResult.IncompatibleSigner, GateResult.ManifestSignerMismatch ->
            InstallUi.Blocked(Block.SIGNER)
        GateResult.Unreadable, GateResult.WrongPackage, GateResult.WrongVersion ->
            InstallUi.Blocked(Block.UNTRUSTED, code = g.toString().uppercase())
    }

    /**
     * The rest/terminal [InstallUi] states that must never disappear: anything the user
     * should understand or act on. [InstallUi.Idle] and the busy states are intentionally absent.
     */
    fun mustNotBeLost(s: InstallUi): Boolean = when (s) {
        is InstallUi.Blocked, is InstallUi.Interrupted, InstallUi.NeedsPermission,
        InstallUi.Installed -> true
        else -> false
    }

    /**
     * Store listing after a load failed. When appending to an already loaded listing
     * ([current]), only the load-more error is flagged; everything else becomes a
     * [HomeState.Error].
     */
    fun afterLoadFailure(
        current: HomeState.Loaded?,
        append: Boolean,
        code: String?,
        busy: Boolean = false,
    ): HomeState = when {
        // A failed append keeps the loaded items; an append with nothing loaded yet becomes a full
        // Error.
        append && current != null -> current.copy(appendFailed = true)
        else -> HomeState.Error(code, busy)
    }
}
