/*
 * Enumerates three outcomes, SENT, TRY_LATER and NOT_AVAILABLE, carrying no further data.
 */
package com.jaltenex.store.data

enum class ReportOutcome {
    SENT,

    TRY_LATER,

    NOT_AVAILABLE,
}
