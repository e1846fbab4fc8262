package com.jaltenex.store.data

/**
 * Runs [fetched] and decodes only verified bytes. A refusal, or a runtime failure or
 * out-of-memory while fetching or decoding, yields null instead of propagating.
 */
inline fun <T> mediaOutcome(
    fetched: () -> MediaResult,
    decode: (ByteArray) -> T?,
): T? = try {
    // Only RuntimeException and OutOfMemoryError are absorbed; any other Throwable still
    // propagates.
    when (val result = fetched()) {
        is MediaResult.Verified -> decode(result.bytes)
        is MediaResult.Refused -> null
    }
} catch (e: RuntimeException) {
    null
} catch (e: OutOfMemoryError) {
    null
}
