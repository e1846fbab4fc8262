package com.jaltenex.store.account

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.security.MessageDigest

/** What a return link turned out to be. Nothing here is logged. */
sealed interface ReturnUri {
    /** The one-use code from the provider; kept out of toString. */
    class Code(val code: String) : ReturnUri { override fun toString() = "Code(redacted)" }

    class ProviderError(val error: String) : ReturnUri { override fun toString() = "ProviderError(redacted)" }
    data class Refused(val why: Why) : ReturnUri

    enum class Why { MALFORMED, WRONG_TARGET, STATE_MISMATCH }

    companion object {
        /** Turns a return link into a *code*, a provider error or a refusal.
         * Every length is checked before anything parses it. */
        fun parse(raw: String, expected: ReturnConfig, pendingState: String): ReturnUri {
            if (raw.length > MAX_URI) return Refused(Why.MALFORMED)
            val uri = try {
                URI(raw)
            } catch (_: URISyntaxException) {
                return Refused(Why.MALFORMED)
            }
            // Target first, then the shared state.
            if (
                uri.isOpaque ||
                uri.scheme != expected.scheme ||
                uri.rawAuthority != expected.host ||
                uri.host != expected.host ||
                uri.rawPath != expected.path ||
                uri.rawFragment != null
            ) {
                return Refused(Why.WRONG_TARGET)
            }

            val f = fields(uri.rawQuery) ?: return Refused(Why.MALFORMED)
            val state = f["state"] ?: return Refused(Why.STATE_MISMATCH)
            if (!printable(state, MAX_STATE)) return Refused(Why.MALFORMED)
            // Constant-time, on the bytes rather than the string.
            val supplied = state.toByteArray(Charsets.UTF_8)
            val owned = pendingState.toByteArray(Charsets.UTF_8)
            if (!MessageDigest.isEqual(supplied, owned)) return Refused(Why.STATE_MISMATCH)

            val code = f["code"]
            val error = f["error"]
            return when {
                code != null && error == null && printable(code, MAX_CODE) -> Code(code)
                error != null && code == null && printable(error, MAX_ERROR) -> ProviderError(error)
                else -> Refused(Why.MALFORMED)
            }
        }

        // Query pairs. Repeated and unknown fields are refused rather than
        // guessed at.
        private fun fields(query: String?): Map<String, String>? {
            query ?: return null
            if (query.isEmpty()) return null
            val found = HashMap<String, String>()
            for (pair in query.split('&')) {
                val kv = pair.split('=')
                if (kv.size != 2 || kv[0] !in setOf("state", "code", "error") || kv[1].isEmpty()) {
                    return null
                }
                // Only the value is decoded, once the pair itself has been checked.
                val value = try {
                    URLDecoder.decode(kv[1], "UTF-8")
                } catch (_: IllegalArgumentException) {
                    return null
                }
                if (found.put(kv[0], value) != null) return null
            }
            return found
        }

        private fun printable(s: String, max: Int): Boolean =
            s.length in 1..max && s.all { it.code in 0x21..0x7e }

        // Length limits.
        private const val MAX_URI = 4096
        private const val MAX_CODE = 512
        private const val MAX_ERROR = 128
        private const val MAX_STATE = 128
    }
}
