package com.jaltenex.store.ui

import com.jaltenex.store.install.InstallEvent

/** Failure code meaning the confirmation screen was never opened. */
const val CONFIRMATION_LOST = -2

private const val WAIT_STEP_MILLIS = 250L

/**
 * Runs [open], handing any [RuntimeException] it throws to [failed] instead of letting it crash the app.
 */
fun launchGuarded(open: () -> Unit, failed: (RuntimeException) -> Unit) {
    try {
        open()
    } catch (error: RuntimeException) {
        // Only RuntimeException is caught; other exceptions and Errors still reach the caller.
        failed(error)
    }
}

/**
 * As an expression this when must cover every event, so a new event type needs a branch here.
 * Failed codes become STATUS_<code>, e.g. STATUS_5, except CONFIRMATION_LOST.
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
