package com.jaltenex.store.core

import java.io.File

/** How an APK download ended. */
sealed interface DownloadResult {
    /** The download finished into [file]. */
    data class Complete(val file: File) : DownloadResult

    /** The downloaded file's hash was [actual] instead of [expected]. */
    data class Mismatch(val expected: String, val actual: String) : DownloadResult

    /** The stream ended early; [bytesKept] bytes were kept. */
    data class Interrupted(val bytesKept: Long) : DownloadResult

    /**
     * HTTP failure from the APK request. [code] is an optional error code from the response and
     * [retryAfterSeconds] an optional retry delay.
     */
    data class Http(
        val status: Int,
        val code: String? = null,
        val retryAfterSeconds: Long? = null,
    ) : DownloadResult

    /** The attempt was stopped before it finished; [bytesKept] bytes were kept. */
    data class Stopped(val bytesKept: Long) : DownloadResult
}
