/*
 * Lists every state the install panel can be in as a sealed set, so `when` expressions such as
 * those in InstallMapping can cover each case; Preparing through Verifying count as busy there.
 */
package com.jaltenex.store.ui

/**
 * The install panel's state.
 */
sealed interface InstallUi {
    data object Idle : InstallUi
    data object Preparing : InstallUi
    data object WaitingForTurn : InstallUi
    data class Downloading(val percent: Int, val resumed: Boolean = false) : InstallUi
    data class Reconnecting(val percent: Int) : InstallUi
    data object Verifying : InstallUi
    data object Handoff : InstallUi
    data class Interrupted(val bytes: Long) : InstallUi
    data object NeedsPermission : InstallUi
    data object Installed : InstallUi
    data object AlreadyInstalled : InstallUi
    /**
     * InstallMapping sets code to the sanitized problem code, to `HTTP_<status>` when there is
     * none, or to the uppercased gate name; it leaves code null for downgrade and signer blocks.
     */
    data class Blocked(
        val why: Block,
        val expected: String? = null,
        val actual: String? = null,
        val code: String? = null
    ) : InstallUi
    data object Cancelled : InstallUi
}
