/*
 * Exercises CatalogueClient, the suspension feed (SuspensionClient, SuspensionMatcher,
 * SuspensionWatch) and UpdateScanner against the catalogue that StoreStandIn serves, which is
 * started once before the class runs. Most calls go through the real OkHttp client from HubHttp.
 * The answering helper instead adds an interceptor that builds every response itself, so busy,
 * odd-code and wrong-shape replies can be driven at will. The assertions rely on fixed catalogue
 * contents: six apps over two pages, a search for "quick" matching one app, and three suspension
 * entries.
 */
package com.jaltenex.store.data

import com.jaltenex.store.BuildConfig
import com.jaltenex.store.core.HubHttp
import com.jaltenex.store.ui.Block
import com.jaltenex.store.ui.InstallMapping
import com.jaltenex.store.ui.InstallUi
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class CatalogueClientTest {
    /**
     * Shared by the default client and by every answering client. Those are built with newBuilder,
     * so they keep this client's settings plus the added interceptor.
     */
    private val http: OkHttpClient = HubHttp.client()
    private val client: CatalogueClient = CatalogueClient(http, BuildConfig.API_BASE_URL)

    /** A client whose every call is answered with [status], [body] and [headers] instead of the network. */
    private fun answering(status: Int, body: String, vararg headers: Pair<String, String>): CatalogueClient = CatalogueClient(
        http.newBuilder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build(),
        BuildConfig.API_BASE_URL,
    )

    @Test
    fun pagesSearchesAndParsesDetail() {
        // A null query and a null cursor ask for the first page. Its nextCursor feeds the next
        // call, and a null nextCursor on the second page marks the end.
        val first = client.list(null, null)
        assertEquals(4, first.items.size)
        val second = client.list(null, first.nextCursor)
        assertEquals(null, second.nextCursor)
        // The set of ids must have six members. With four on the first page, the second page must
        // add at least two ids not seen before.
        assertEquals(6, (first.items + second.items).map { it.packageId }.toSet().size)
        assertEquals(listOf("org.example.quicknotes"), client.list("quick", null).items.map { it.packageId })

        val detail = client.detail("org.example.quicknotes")
        assertEquals("یادداشت سریع", detail.app.titleFa)
        assertEquals(12L, detail.app.versionCode)
        assertTrue(detail.app.iconSha256!!.matches(SHA256_HEX))
        // The detail also carries the listing, whose permission reasons are keyed by permission
        // name and give text per language.
        val listing = detail.listing!!
        assertEquals("Notes that stay offline", listing.taglineEn)
        assertEquals("Note reminders", listing.permissionReasons["android.permission.POST_NOTIFICATIONS"]?.en)
        assertEquals("https://quicknotes.example.org/help", listing.support?.website)
        assertNotNull(client.manifest("org.example.quicknotes"))
    }

    @Test
    fun mapsErrors() {
        // runCatching keeps the thrown error. The cast fails the test if nothing is thrown or if
        // the error is not an ApiProblem.
        val missing = runCatching { client.detail("org.example.nothing") }.exceptionOrNull() as ApiProblem
        assertEquals(404 to "not_found", missing.status to missing.code)
        val gone = runCatching { client.manifest("org.example.nothing") }.exceptionOrNull() as ApiProblem
        // InstallMapping turns the status and code of the missing manifest into a Block, here
        // UNAVAILABLE.
        assertEquals(Block.UNAVAILABLE, InstallMapping.forProblem(gone.status, gone.code).why)

        // The Retry-After value of 7 must come back as retryAfterSeconds 7L, beside status 503 and
        // code downloads_busy, and must map to Block.BUSY.
        val busy = runCatching { answering(503, """{"code":"downloads_busy"}""", "Retry-After" to "7").manifest("a.b") }
            .exceptionOrNull() as ApiProblem
        assertEquals(Triple(503, "downloads_busy", 7L), Triple(busy.status, busy.code, busy.retryAfterSeconds))
        assertEquals(Block.BUSY, InstallMapping.forProblem(busy.status, busy.code).why)
        // A code outside the safe form is dropped and the status speaks.
        val odd = runCatching { answering(500, """{"code":"Bad Code"}""").list(null, null) }.exceptionOrNull() as ApiProblem
        assertEquals(null, odd.code)
        // With no code, the mapping falls back on the status: 500 becomes NETWORK, carrying the
        // code text HTTP_500.
        assertEquals(InstallUi.Blocked(Block.NETWORK, code = "HTTP_500"), InstallMapping.forProblem(odd.status, odd.code))
        // A body that is not the catalogue's shape is an IOException, not a problem from the server.
        val bad = runCatching { answering(200, """{"things":[]}""").list(null, null) }.exceptionOrNull()
        assertTrue(bad is IOException && bad !is ApiProblem)
    }

    @Test
    fun suspensionFeedPagesAndMatches() {
        val source = SuspensionClient(http, BuildConfig.API_BASE_URL)
        // fetchAll walks the feed page by page, and complete reports whether the paging ended
        // normally.
        val feed = SuspensionMatcher.fetchAll(source)
        assertTrue(feed.complete)
        assertEquals(3, feed.items.size)
        val installed = mapOf("org.example.quicknotes" to 11L, "org.example.flashlight" to 31L)
        // Of the two installed packages, only quicknotes matches the feed.
        val matched = SuspensionMatcher.match(feed, installed)
        assertEquals(listOf("org.example.quicknotes"), matched.map { it.packageId })
        val warnings = SuspensionWatch.warnings(matched, source.reasons())
        // warnings joins each match with the reason copy from reasons(). single() also asserts
        // that there is exactly one warning.
        assertEquals(SuspensionReason.SECURITY_FINDING, warnings.single().copy.reason)

        // A cursor that comes back again stops the paging as incomplete.
        val looping = object : SuspensionSource {
            // Returns the same non-null cursor on every page, which fetchAll must notice instead
            // of paging forever.
            override fun page(cursor: String?) = SuspensionPage(emptyList(), "again")
            override fun reasons() = emptyList<SuspensionCopy>()
        }
        assertFalse(SuspensionMatcher.fetchAll(looping).complete)
    }

    @Test
    fun updateScanFindsNewerVersions() {
        val byHub = mapOf("org.example.calendar" to 500L, "org.example.tiles" to 471L, "org.example.words" to 1L,
            "org.example.quicknotes" to 1L)
        val visible = { pkg: String -> if (pkg == "org.example.quicknotes") 12L else null }
        // The arguments are the versions recorded per package, a set to leave out, whether the
        // lookup is reliable, and the lookup itself. With false, words is dropped as excluded.
        // Calendar and tiles keep their recorded versions although the lookup misses them, and
        // quicknotes takes the visible 12 over its recorded 1.
        val tracked = UpdateScanner.tracked(byHub, setOf("org.example.words"), false, visible)
        assertEquals(mapOf("org.example.calendar" to 500L, "org.example.tiles" to 471L, "org.example.quicknotes" to 12L), tracked)
        // With a reliable lookup, packages no longer visible are left out.
        assertEquals(setOf("org.example.quicknotes"), UpdateScanner.tracked(byHub, emptySet(), true, visible).keys)

        // scan pages through the unfiltered catalogue list via the lambda. Quicknotes at 12 and
        // tiles at 471 are not updates, so only calendar is reported, with its installed version
        // 500.
        val scan = UpdateScanner.scan(tracked) { cursor -> client.list(null, cursor) }
        assertTrue(scan.complete)
        assertEquals(listOf("org.example.calendar" to 500L), scan.updates.map { it.app.packageId to it.installedVersion })
    }

    companion object {
        /**
         * Runs once before any test, since every test here calls StoreStandIn.
         */
        @JvmStatic @BeforeClass fun standIn() { standin.StoreStandIn.start() }
    }
}
