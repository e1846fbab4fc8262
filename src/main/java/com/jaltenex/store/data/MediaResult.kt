package com.jaltenex.store.data

/** Outcome of a media fetch: the verified bytes, or why they were refused. */
sealed interface MediaResult {
    /**
     * A plain class, so two Verified results with equal bytes are not equal.
     */
    class Verified(val bytes: ByteArray) : MediaResult

    data class Refused(val why: MediaRefusal) : MediaResult
}
