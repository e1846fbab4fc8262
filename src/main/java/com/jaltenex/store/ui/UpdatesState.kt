package com.jaltenex.store.ui

import com.jaltenex.store.data.AvailableUpdate
import java.time.Instant

/**
 * What the Updates screen is showing.
 */
sealed interface UpdatesState {
    /** The update check is running. */
    data object Checking : UpdatesState

    /**
     * The result of a finished check, where checkedAt is nullable and so may be absent.
     */
    data class Ready(val updates: List<AvailableUpdate>, val checkedAt: Instant?, val complete: Boolean) : UpdatesState

    /** The check failed with [code]; [busy] while it is being retried. */
    data class Error(val code: String?, val busy: Boolean) : UpdatesState
}
