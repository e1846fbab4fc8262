package com.jaltenex.store.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches a content-addressed image. The asset's address is its SHA-256, and this client
 * refuses anything whose bytes do not hash to that value.
 *
 * The checks are ordered cheapest and most decisive first:
 *  1. the address is well-formed;
 *  2. the server answered plainly;
 *  3. it says what it is, and that is an image;
 *  4. the body is not larger than [maxBytes];
 *  5. the bytes hash to the expected value;
 *  6. and they really are a PNG or a WEBP, not merely something that hashed.
 *
 * Every failure is reported as a [MediaResult.Refused] rather than thrown.
 */
class MediaClient(
    private val http: OkHttpClient,
    baseUrl: String,
    private val maxBytes: Int = MAX_MEDIA_BYTES,
    private val wholeCallSeconds: Long = 30,
) {
    /**
     * Trailing slashes are dropped so the base ends at its last real segment before the path
     * segments are appended.
     */
    private val base = baseUrl.trimEnd('/').toHttpUrl()

    /**
     * This needs at least two dot-separated parts, each starting with a letter. "com.example"
     * passes; "example", "com..x" and "com.1x" do not.
     */
    private val packageRe = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

    fun fetch(packageId: String, sha256: String): MediaResult {
        // Both values become path segments, so only a plain package name and a hex digest get through.
        if (!packageId.matches(packageRe) || !sha256.matches(SHA256_HEX)) return MediaResult.Refused(MediaRefusal.BAD_ADDRESS)

        val url = base.newBuilder()
            .addPathSegment("catalogue")
            .addPathSegment("apps")
            .addPathSegment(packageId)
            .addPathSegment("media")
            .addPathSegment(sha256)
            .build()

        return try {
            val call = http.newCall(Request.Builder().url(url).build())
            // This bounds the whole exchange, body read included, so a body that trickles in under
            // the per-read timeouts still ends.
            call.timeout().timeout(wholeCallSeconds, TimeUnit.SECONDS)

            call.execute().use { response ->
                if (!response.isSuccessful) return MediaResult.Refused(MediaRefusal.HTTP)

                // Only PNG and WEBP are accepted; parameters after ';' are ignored.
                val contentType = response.header("Content-Type")
                    ?.substringBefore(';')
                    ?.trim()
                    ?.lowercase()
                // A missing Content-Type header gives null here and is refused too.
                if (contentType != "image/png" && contentType != "image/webp") {
                    return MediaResult.Refused(MediaRefusal.NOT_AN_IMAGE)
                }

                // Refuse a declared oversize body before reading any of it. The read below is
                // capped regardless; this only skips a read that would be refused anyway.
                if ((response.body?.contentLength() ?: -1L) > maxBytes) return MediaResult.Refused(MediaRefusal.TOO_LARGE)

                // A response with no body counts as an HTTP failure, not a network one.
                val body = response.body?.byteStream() ?: return MediaResult.Refused(MediaRefusal.HTTP)

                // The cap also holds for a body with no declared length (chunked, or a wrong
                // Content-Length): reading stops as soon as it is exceeded.
                val bytes = readCapped(body) ?: return MediaResult.Refused(MediaRefusal.TOO_LARGE)

                check(bytes, sha256)
            }
        } catch (e: IOException) {
            // OkHttp reports a timeout as an InterruptedIOException, which is an IOException, so
            // it lands here as NETWORK.
            MediaResult.Refused(MediaRefusal.NETWORK)
        }
    }

    private fun readCapped(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)

        while (true) {
            val read = input.read(buffer)
            if (read < 0) break

            // The size is checked before writing, so the buffer never holds more than maxBytes. A
            // body of exactly maxBytes (1,048,576 by default) is accepted; one byte more is
            // refused.
            if (out.size() + read > maxBytes) return null

            out.write(buffer, 0, read)
        }

        return out.toByteArray()
    }

    companion object {
        /** Default upper bound on a media body, in bytes. */
        const val MAX_MEDIA_BYTES = 1 * 1024 * 1024

        /**
         * This is the fixed eight-byte signature that every PNG file starts with.
         */
        private val PNG = byteArrayOf(
            0x89.toByte(),
            0x50.toByte(),
            0x4E.toByte(),
            0x47.toByte(),
            0x0D.toByte(),
            0x0A.toByte(),
            0x1A.toByte(),
            0x0A.toByte(),
        )

        /**
         * Accepts [bytes] only if their SHA-256, as lowercase hex, equals [sha256] and they
         * look like a PNG or WEBP.
         */
        internal fun check(bytes: ByteArray, sha256: String): MediaResult {
            // This produces 64 lowercase hex characters, so the comparison below only matches a
            // lowercase address.
            val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

            // Constant-time comparison of the hex forms.
            if (!MessageDigest.isEqual(
                    actual.toByteArray(Charsets.UTF_8),
                    sha256.toByteArray(Charsets.UTF_8),
                )
            ) {
                return MediaResult.Refused(MediaRefusal.DIGEST_MISMATCH)
            }

            // The digest is checked first, so this step only judges bytes already known to be the
            // addressed ones.
            if (!looksLikeImage(bytes)) return MediaResult.Refused(MediaRefusal.NOT_AN_IMAGE)

            return MediaResult.Verified(bytes)
        }

        /**
         * This checks leading signature bytes only. The format found need not agree with the
         * Content-Type header.
         */
        internal fun looksLikeImage(b: ByteArray): Boolean {
            // PNG magic.
            if (b.size >= 8 && b.indices.take(8).all { b[it] == PNG[it] }) return true
            // WEBP: "RIFF" <len> "WEBP".
            if (b.size >= 12 &&
                String(b, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(b, 8, 4, Charsets.US_ASCII) == "WEBP"
            ) {
                return true
            }
            return false
        }
    }
}
