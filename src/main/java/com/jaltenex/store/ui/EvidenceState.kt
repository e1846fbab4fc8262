package com.jaltenex.store.ui

import com.jaltenex.store.data.Evidence

/**
 * Loading state of the evidence shown in the UI.
 */
sealed interface EvidenceState {
    data object Loading : EvidenceState

    /**
     * Not a data class, so two Loaded values holding equal evidence still compare unequal.
     */
    class Loaded(
        val evidence: Evidence,
    ) : EvidenceState

    /**
     * Compared by code, which may be null.
     */
    data class Unavailable(
        val code: String?,
    ) : EvidenceState
}
