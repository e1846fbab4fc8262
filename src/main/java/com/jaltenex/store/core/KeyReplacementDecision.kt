/*
 * Eleven named values; the constants carry no data or behaviour.
 */
package com.jaltenex.store.core

enum class KeyReplacementDecision {
    APPLIED,
    REPLAY,
    ROLLBACK,
    SUPERSEDED,
    FORGED,
    MALFORMED,
    GAP,
    WRONG_KEY,
    RETIRED_KEY,
    NOT_CONFIGURED,
    STORE_FAILED,
}
