/*
 * Downloads the replacement feed text from a fixed path under the base URL, returning it only on
 * status 200 within the size limit.
 */
package com.jaltenex.store.core

import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the key replacement feed; null on any failure, a non-200 status, or a body
 * over [MAX_KEY_REPLACEMENT_FEED_BYTES].
 */
object KeyReplacementFetch {
    fun fetch(
        http: OkHttpClient,
        baseUrl: String,
        onCall: (Call) -> Unit = {},
    ): String? =
        runCatching {
            // Builds a derived client with its own total call timeout, so the caller's client
            // keeps its settings.
            val call = http.newBuilder()
                .callTimeout(FEED_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
                .newCall(
                    Request.Builder()
                        .url("${baseUrl.trimEnd('/')}/signing-keys/replacements")
                        .build(),
                )
            // Hands over the call before it runs, so the caller can hold it, for example to cancel
            // it.
            onCall(call)
            call.execute().use { response ->
                if (response.code != 200) return null
                // Peeking one byte past the limit exposes oversize without reading everything: a
                // 70000-byte body yields 65537 bytes and is rejected below.
                val body = response.peekBody(MAX_KEY_REPLACEMENT_FEED_BYTES + 1).string()
                if (body.toByteArray(Charsets.UTF_8).size > MAX_KEY_REPLACEMENT_FEED_BYTES) {
                    null
                } else {
                    body
                }
            }
        }.getOrNull()
}
