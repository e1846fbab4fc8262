package com.jaltenex.store.data

import com.jaltenex.store.core.ManifestParser
import com.jaltenex.store.core.ParsedManifest
import com.jaltenex.store.core.ProblemCode

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client for the public catalogue reads, problem reports and download manifests. Metadata reads are
 * capped at MAX_JSON bytes, and every call carries a whole-call timeout of [wholeCallSeconds].
 */
class CatalogueClient(
    private val http: OkHttpClient,
    baseUrl: String,
    private val wholeCallSeconds: Long = 60,
) : CatalogueSource {
    /**
     * toHttpUrl throws IllegalArgumentException for a malformed baseUrl, so a bad base fails here
     * at construction rather than on the first request. Trailing slashes are trimmed before the
     * path segments are added.
     */
    private val base = baseUrl.trimEnd('/').toHttpUrl()

    // Reverse-DNS package ids: at least two dot-separated segments, each starting with a letter.
    private val packageRe = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

    // Reads at most MAX_JSON bytes of the body; a non-2xx response becomes an ApiProblem.
    private fun get(
        onCall: (Call) -> Unit = {},
        under: String = "apps",
        build: HttpUrl.Builder.() -> Unit,
    ): String {
        val url = base.newBuilder().addPathSegment("catalogue").addPathSegment(under).apply(build).build()
        val call = http.newCall(Request.Builder().url(url).build())
        // Whole-call timeout, covering connect, headers and every body read.
        call.timeout().timeout(wholeCallSeconds, TimeUnit.SECONDS)
        // Runs before execute, so the caller holds the Call in time to cancel it from another
        // thread.
        onCall(call)
        call.execute().use { resp ->
            val body = resp.peekBody(MAX_JSON).string() // capped read — never the whole body for a big file
            if (!resp.isSuccessful) {
                throw ApiProblem(
                    resp.code,
                    ProblemCode.fromBody(body),
                    resp.header("Retry-After")?.trim()?.toLongOrNull(),
                )
            }
            return body
        }
    }

    // Maps any runtime failure while handling a body to one IOException. kotlinx throws SerializationException
    // (an IllegalArgumentException, not an IOException) for malformed JSON or a missing required field.
    // An IOException passes through unchanged.
    private fun <T> wrap(f: () -> T): T =
        try {
            f()
        } catch (e: IOException) {
            // The IOException clause comes first so transport errors are not re-wrapped by the
            // RuntimeException branch below.
            throw e
        } catch (e: RuntimeException) {
            throw IOException("malformed catalogue response", e)
        }

    private fun JsonObject.app() = parseCatalogueApp(this)

    override fun list(
        query: String?,
        cursor: String?,
        category: String?,
    ): CataloguePage =
        wrap {
            // A blank query is omitted and a long one is cut to 200 chars. A category failing
            // CATEGORY is dropped silently. The cursor is sent as given; addQueryParameter encodes
            // it.
            val root = Json.parseToJsonElement(get { query?.takeIf { it.isNotBlank() }?.let { addQueryParameter("q", it.take(200)) }; if (category != null && CATEGORY.matches(category)) addQueryParameter("category", category); cursor?.let { addQueryParameter("cursor", it) } }).jsonObject
            // A missing "items" throws NoSuchElementException, which wrap turns into an
            // IOException. An absent or JSON-null next_cursor gives a null cursor.
            CataloguePage(
                root.getValue("items").jsonArray.map { it.jsonObject.app() },
                (root["next_cursor"] as? JsonPrimitive)?.contentOrNull,
            )
        }

    // GET /catalogue/categories → {category, app_count} rows. A row with a missing or invalid name or count is
    // dropped, not fatal, so the other chips still render. A request-level failure (transport / wrong body /
    // problem) still propagates.
    override fun categories(): List<CatalogueCategory> = wrap {
        Json.parseToJsonElement(get(under = "categories") {}).jsonObject
            .getValue("items").jsonArray.mapNotNull { el ->
                val o = el.jsonObject // throws into wrap → IOException if an element isn't an object
                val name = (o["category"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val count = (o["app_count"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                // Only names the CATEGORY contract allows, with a positive count (never 0).
                if (!CATEGORY.matches(name) || count < 1) return@mapNotNull null
                CatalogueCategory(name, count)
            }
    }

    override fun detail(packageId: String): AppDetail =
        // Package ids enter a URL path only if they match the reverse-DNS packageRe, so reserved-path /
        // percent / host-like IDs cannot change what is requested.
        wrap {
            if (!packageRe.matches(packageId)) throw ApiProblem(404, "invalid_package")
            parseAppDetail(
                Json
                    .parseToJsonElement(get { addPathSegment(packageId) })
                    .jsonObject,
            )
        }

    /** GET /catalogue/apps/{id}/similar → related apps, excluding the app itself, at most six. */
    override fun similar(packageId: String): List<CatalogueApp> =
        wrap {
            if (!packageRe.matches(packageId)) throw ApiProblem(404, "invalid_package")
            // The app itself is removed before take(6), so removing it does not shrink the list
            // below six when enough rows arrive.
            curated(get { addPathSegment(packageId); addPathSegment("similar") })
                .filterNot { it.packageId == packageId } // drop the app itself
                .take(6)
        }

    /** GET /catalogue/featured -> up to twelve featured apps, in the order the server sends them. */
    override fun featured(): List<CatalogueApp> =
        wrap {
            // take runs after curated's dedupe, so the limit counts distinct, valid package ids.
            curated(get(under = "featured") {}).take(12)
        }

    // Parse curated rows defensively: a row that is not an object, fails to parse or has an invalid package id
    // is dropped, and later duplicates of a package id are removed.
    private fun curated(body: String): List<CatalogueApp> =
        Json
            .parseToJsonElement(body)
            .jsonObject
            .getValue("items")
            .jsonArray
            .mapNotNull { it as? JsonObject }
            .mapNotNull { o ->
                runCatching { o.app() }.getOrNull()
            }.filter { packageRe.matches(it.packageId) }
            .distinctBy { it.packageId }

    /**
     * POST /catalogue/apps/{id}/problem-reports → 202 is SENT, 429 is TRY_LATER, anything else (or a transport
     * failure) is NOT_AVAILABLE.
     */
    override fun reportProblem(
        packageId: String,
        kind: ProblemKind,
        detail: String?,
    ): ReportOutcome {
        // An invalid id never reaches the network.
        if (!packageRe.matches(packageId)) return ReportOutcome.NOT_AVAILABLE
        val report =
            buildJsonObject {
                put("kind", JsonPrimitive(kind.wire))
                cleanReportDetail(detail)?.let { put("detail", JsonPrimitive(it)) }
            }
        val url =
            base
                .newBuilder()
                .addPathSegment("catalogue")
                .addPathSegment("apps")
                .addPathSegment(packageId)
                .addPathSegment("problem-reports")
                .build()
        // Only IOException is mapped to NOT_AVAILABLE. Any other exception propagates.
        return try {
            val call =
                http.newCall(
                    Request
                        .Builder()
                        .url(url)
                        .post(report.toString().toRequestBody(JSON_MEDIA))
                        .build(),
                )
            call.timeout().timeout(wholeCallSeconds, TimeUnit.SECONDS)
            // Only the status code matters. The body is never read, and use() closes the response.
            call.execute().use {
                when (it.code) {
                    202 -> ReportOutcome.SENT
                    429 -> ReportOutcome.TRY_LATER
                    else -> ReportOutcome.NOT_AVAILABLE
                }
            }
        } catch (_: IOException) {
            ReportOutcome.NOT_AVAILABLE
        }
    }

    /** GET /catalogue/apps/{id}/evidence -> the app's public evidence record. */
    override fun evidence(packageId: String): Evidence =
        wrap {
            if (!packageRe.matches(packageId)) throw ApiProblem(404, "invalid_package")
            parseEvidence(
                Json
                    .parseToJsonElement(get { addPathSegment(packageId); addPathSegment("evidence") })
                    .jsonObject,
            )
        }

    /**
     * GET /catalogue/apps/{id}/download-manifest, parsed by ManifestParser. [onCall] receives the call before it
     * runs, e.g. to cancel it.
     */
    @Throws(ApiProblem::class)
    fun manifest(
        packageId: String,
        onCall: (Call) -> Unit = {},
    ): ParsedManifest? {
        // This call is not inside wrap, so exceptions from ManifestParser reach the caller
        // unchanged. ManifestParser sees at most MAX_JSON bytes.
        if (!packageRe.matches(packageId)) throw ApiProblem(404, "invalid_package")
        return ManifestParser.parse(
            get(onCall) { addPathSegment(packageId); addPathSegment("download-manifest") },
        )
    }

    companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes. It is a Long because peekBody takes a Long.
         */
        private const val MAX_JSON = 2 * 1024 * 1024L
        private val JSON_MEDIA = "application/json".toMediaType()
    }
}
