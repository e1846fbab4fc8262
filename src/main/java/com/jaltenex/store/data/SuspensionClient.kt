/*
 * Fetches suspension pages and reason texts over HTTP. Each public call issues a GET under the
 * catalogue path, reads at most MAX_JSON bytes of the body, and turns a non-2xx status into
 * ApiProblem. Otherwise it hands the text to a parser. wrap lets IOException pass and rethrows
 * other RuntimeExceptions, such as parse failures, as IOException.
 */
package com.jaltenex.store.data

import com.jaltenex.store.core.ProblemCode
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** SuspensionSource over HTTP, raising only ApiProblem or IOException. */
class SuspensionClient(
    private val http: OkHttpClient,
    baseUrl: String,
    private val wholeCallSeconds: Long = 60,
) : SuspensionSource {

    private val base = baseUrl.trimEnd('/').toHttpUrl()

    override fun page(cursor: String?): SuspensionPage = wrap {
        parseSuspensionPage(get("suspensions", cursor))
    }

    override fun reasons(): List<SuspensionCopy> = wrap {
        parseSuspensionReasons(get("suspension-reasons", null))
    }

    private fun get(path: String, cursor: String?): String {
        val url = base.newBuilder().addPathSegment("catalogue").addPathSegment(path).apply {
            if (cursor != null) addQueryParameter("cursor", cursor)
        }.build()
        val call = http.newCall(Request.Builder().url(url).build())
        // Bounds the whole call, from connecting to reading the body, at wholeCallSeconds, on top
        // of the client's per-step timeouts.
        call.timeout().timeout(wholeCallSeconds, TimeUnit.SECONDS)
        return call.execute().use { resp ->
            val body = resp.peekBody(MAX_JSON).string()
            if (!resp.isSuccessful) {
                // Retry-After is kept only when it is a plain whole number of seconds; a date form
                // or junk yields null.
                throw ApiProblem(resp.code, ProblemCode.fromBody(body), resp.header("Retry-After")?.trim()?.toLongOrNull())
            }
            body
        }
    }

    private companion object {
        const val MAX_JSON = 4L * 1024 * 1024
    }

    // Malformed JSON becomes IOException.
    private fun <T> wrap(f: () -> T): T = try {
        f()
    } catch (io: IOException) {
        throw io
    } catch (bad: RuntimeException) {
        throw IOException("malformed suspension response", bad)
    }
}
