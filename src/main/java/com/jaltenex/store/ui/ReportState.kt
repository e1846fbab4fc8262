/*
 * Sealed, so a when over these three states can be exhaustive.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.ReportOutcome

/** A report's in-flight state. */
sealed interface ReportState {
    data object Idle : ReportState
    data object Sending : ReportState
    /**
     * Only this state carries data.
     */
    data class Done(val outcome: ReportOutcome) : ReportState
}
