// The store's stand-in for this machine only (stubs/): a small HTTPS server that plays the store API at
// https://appstore.example/v1 on 127.0.0.1:443, with answers computed from stubs/data. Its certificate is
// self-signed for appstore.example (stubs/standin-server.p12; the app's JVM trusts stubs/standin-trust.p12 and
// resolves the name through stubs/hosts; both stores use the password "standin"). It is not the store: it signs
// download manifests with its own P-256 key, made at start, which the app pins nowhere and so refuses as untrusted.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StoreStandIn {
    const val HOST = "appstore.example"
    const val PORT = 443
    const val PASSWORD = "standin" // of stubs/standin-server.p12 and stubs/standin-trust.p12
    const val APPS_PAGE = 4
    const val SUSPENSIONS_PAGE = 2
    const val REPORTS_PER_APP = 3 // the next report for that app gets 429

    data class Report(val packageId: String, val kind: String, val detail: String?)

    private var server: Server? = null

    /**
     * Starts the stand-in once per JVM and returns it; later calls return the running one. A copy of this class
     * loaded by another class loader (a Robolectric sandbox) defers to the system class loader's copy.
     */
    fun start(): StoreStandIn {
        val home = home()
        if (home != null) home.javaClass.getMethod("start").invoke(home)
        else synchronized(this) { if (server == null) server = Server(File(System.getProperty("standin.dir", "stubs"))) }
        return this
    }

    /** The problem reports taken (202), oldest first. */
    val reports: List<Report> get() = reportRows().map { Report(it[0]!!, it[1]!!, it[2]) }

    @Suppress("UNCHECKED_CAST")
    fun reportRows(): List<List<String?>> =
        home()?.let { it.javaClass.getMethod("reportRows").invoke(it) as List<List<String?>> } ?: running().reports.toList()

    private fun running() = checkNotNull(server) { "StoreStandIn.start() first" }

    private fun home(): Any? {
        val sys = ClassLoader.getSystemClassLoader()
        if (javaClass.classLoader === sys) return null
        val c = runCatching { Class.forName(javaClass.name, true, sys) }.getOrNull() ?: return null
        return c.getField("INSTANCE").get(null)
    }
}

private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

private fun json(e: JsonElement, status: Int = 200) = Reply(status, e.toString().toByteArray())
private fun problem(status: Int, code: String, headers: Map<String, String> = emptyMap()) =
    Reply(status, """{"code":"$code"}""".toByteArray(), headers = headers)
private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun items(list: List<JsonElement>) = buildJsonObject { put("items", JsonArray(list)) }

private val SUMMARY = listOf("package_id", "title", "title_fa", "summary", "publisher_name", "category", "version_name",
    "version_code", "scanned_at", "first_party")
private val DETAIL = listOf("permissions", "min_sdk", "target_sdk", "verified_publisher", "featured", "listing")
private val KINDS = setOf("does_not_install", "crashes", "misleading_listing", "suspected_malware",
    "inappropriate_content", "intellectual_property", "other")

/** One app of the data set, with what its files give: APK digest and size, media digests. */
private class App(val raw: JsonObject, private val dir: File) {
    val id = raw.str("package_id")!!
    val versionCode = raw.getValue("version_code").jsonPrimitive.content.toLong()
    val apk = File(dir, "apk/$id.apk").readBytes()
    val apkSha = sha256(apk)
    val media = LinkedHashMap<String, File>() // sha256 → file
    private fun medium(name: String) = File(dir, "media/$name").let { f -> sha256(f.readBytes()).also { media[it] = f } }
    val iconSha = raw.str("icon")?.let(::medium)
    val evidence = raw["evidence"]?.jsonObject
    val screenshots = evidence?.get("screenshots")?.jsonArray.orEmpty().map { s ->
        JsonObject(s.jsonObject.mapKeys { if (it.key == "file") "sha256" else it.key }
            .mapValues { (k, v) -> if (k == "sha256") JsonPrimitive(medium(v.jsonPrimitive.content)) else v })
    }

    val summary = buildJsonObject {
        SUMMARY.forEach { k -> raw[k]?.let { put(k, it) } }
        put("size_bytes", apk.size)
        iconSha?.let { put("icon_sha256", it) }
    }
    val detail = JsonObject(summary + DETAIL.mapNotNull { k -> raw[k]?.let { k to it } })
    val evidenceJson = evidence?.let { e ->
        JsonObject(mapOf("version_name" to raw.getValue("version_name"), "permissions" to (raw["permissions"] ?: JsonArray(emptyList()))) +
            e + ("screenshots" to JsonArray(screenshots)))
    }
    val featured = (raw["featured"] as? JsonPrimitive)?.booleanOrNull == true
    val matchText = listOf("title", "title_fa", "summary", "package_id").mapNotNull { raw.str(it)?.lowercase() }
}

private class Server(root: File) {
    private val data = Json.parseToJsonElement(File(root, "data/catalogue.json").readText()).jsonObject
    private val apps = data.getValue("apps").jsonArray.map { App(it.jsonObject, File(root, "data")) }
    private val byId = apps.associateBy { it.id }
    private val suspensions = data.getValue("suspensions").jsonArray.toList()
    private val reasons = data.getValue("suspension_reasons").jsonArray
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val keyId = "standin-" + sha256(keys.public.encoded).take(16)
    val reports = CopyOnWriteArrayList<List<String?>>()

    init {
        val ks = KeyStore.getInstance("PKCS12")
        File(root, "standin-server.p12").inputStream().use { ks.load(it, StoreStandIn.PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, StoreStandIn.PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        HttpsServer.create(InetSocketAddress(loopback, StoreStandIn.PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "store-standin").apply { isDaemon = true } }
            createContext("/") { ex -> handle(ex) }
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try {
                answer(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                problem(500, "internal_error")
            }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }

    private fun answer(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.split('/').drop(1)
        if (path.firstOrNull() != "v1") return problem(404, "not_found")
        val p = path.drop(1)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
            val (k, v) = (kv.split("=", limit = 2) + "").map { URLDecoder.decode(it, Charsets.UTF_8) }
            k to v
        }
        val route = when {
            p.size == 2 && p[0] == "catalogue" -> p[1].takeIf { it in setOf("apps", "categories", "featured", "suspensions", "suspension-reasons") }
            p == listOf("signing-keys", "replacements") -> "replacements"
            p.size == 3 && p[0] == "catalogue" && p[1] == "apps" -> "detail"
            p.size == 4 && p[0] == "catalogue" && p[1] == "apps" ->
                p[3].takeIf { it in setOf("similar", "evidence", "download-manifest", "problem-reports") }
            p.size == 5 && p[0] == "catalogue" && p[1] == "apps" && p[3] == "media" -> "media"
            p.size == 3 && p[0] == "artifacts" -> "artifact"
            else -> null
        } ?: return problem(404, "not_found")
        val method = if (route == "problem-reports") "POST" else "GET"
        if (ex.requestMethod != method) return problem(405, "method_not_allowed", mapOf("Allow" to method))
        val app = if (p.size >= 3) byId[if (route == "artifact") p[1] else p[2]] else null
        if (app == null && p.size >= 3) {
            return problem(404, if (route == "download-manifest" || route == "artifact") "artifact_unavailable" else "not_found")
        }
        return when (route) {
            "apps" -> {
                val q = query["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
                val category = query["category"]
                val hits = apps.filter { a ->
                    (q == null || a.matchText.any { q in it }) && (category == null || a.raw.str("category") == category)
                }
                page(hits.map { it.summary }, query["cursor"], StoreStandIn.APPS_PAGE)
            }
            "categories" -> json(items(apps.mapNotNull { it.raw.str("category") }.groupingBy { it }.eachCount().toSortedMap()
                .map { (c, n) -> buildJsonObject { put("category", c); put("app_count", n) } }))
            "featured" -> json(items(apps.filter { it.featured }.map { it.summary }))
            "suspensions" -> page(suspensions, query["cursor"], StoreStandIn.SUSPENSIONS_PAGE)
            "suspension-reasons" -> json(items(reasons))
            "replacements" -> json(JsonArray(emptyList()))
            "detail" -> json(app!!.detail)
            "similar" -> json(items(apps.filter { it !== app && it.raw.str("category") == app!!.raw.str("category") }.map { it.summary }))
            "evidence" -> app!!.evidenceJson?.let { json(it) } ?: problem(404, "not_found")
            "media" -> app!!.media[p[4]]?.let { f ->
                Reply(200, f.readBytes(), if (f.name.endsWith(".webp")) "image/webp" else "image/png")
            } ?: problem(404, "not_found")
            "problem-reports" -> report(app!!, ex.requestBody.readNBytes(64 * 1024))
            "download-manifest" -> json(manifest(app!!))
            else -> artifact(app!!, p[2], ex.requestHeaders.getFirst("Range"))
        }
    }

    private fun page(all: List<JsonElement>, cursor: String?, size: Int): Reply {
        val from = if (cursor == null) 0 else {
            cursor.removePrefix("p").toIntOrNull()?.takeIf { cursor.startsWith("p") && it in 0..all.size }
                ?: return problem(400, "invalid_cursor")
        }
        val next = (from + size).takeIf { it < all.size }?.let { "p$it" }
        return json(buildJsonObject {
            put("items", JsonArray(all.drop(from).take(size)))
            put("next_cursor", next)
        })
    }

    private fun report(app: App, body: ByteArray): Reply {
        val o = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrNull()
            ?: return problem(400, "invalid_report")
        val kind = (o["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val detail = o["detail"]?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return problem(400, "invalid_report") }
        if (kind == null || kind !in KINDS || !(o.keys - setOf("kind", "detail")).isEmpty() || (detail != null && (detail.isBlank() || detail.length > 1000))) {
            return problem(400, "invalid_report")
        }
        synchronized(reports) {
            if (reports.count { it[0] == app.id } >= StoreStandIn.REPORTS_PER_APP) {
                return problem(429, "too_many_reports", mapOf("Retry-After" to "3600"))
            }
            reports += listOf(app.id, kind, detail)
        }
        return json(JsonObject(emptyMap()), 202)
    }

    private fun manifest(app: App): JsonObject {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val signer = app.evidence?.get("signing")?.jsonObject?.str("cert_sha256")!!
        val fields = sortedMapOf<String, JsonElement>(
            "package_id" to JsonPrimitive(app.id),
            "version_code" to JsonPrimitive(app.versionCode),
            "apk_url" to JsonPrimitive("https://${StoreStandIn.HOST}/v1/artifacts/${app.id}/${app.versionCode}.apk"),
            "sha256" to JsonPrimitive(app.apkSha),
            "size_bytes" to JsonPrimitive(app.apk.size),
            "signer_cert_sha256" to JsonPrimitive(signer),
            "dev_only" to JsonPrimitive(false),
            "issued_at" to JsonPrimitive(now.toString()),
            "expires_at" to JsonPrimitive(now.plus(15, ChronoUnit.MINUTES).toString()),
            "key_id" to JsonPrimitive(keyId),
        )
        app.raw["min_sdk"]?.let { fields["min_sdk"] = it }
        // Signed bytes: the compact JSON of every other field, keys sorted (what ManifestParser rebuilds).
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(JsonObject(fields).toString().toByteArray())
            sign()
        }
        return JsonObject(fields + ("signature" to JsonPrimitive(Base64.getUrlEncoder().withoutPadding().encodeToString(sig))))
    }

    private fun artifact(app: App, file: String, range: String?): Reply {
        if (file != "${app.versionCode}.apk") return problem(404, "artifact_unavailable")
        val bytes = app.apk
        val type = "application/vnd.android.package-archive"
        val m = range?.let { Regex("""^bytes=(\d+)-(\d*)$""").find(it.trim()) }
            ?: return Reply(200, bytes, type, mapOf("Accept-Ranges" to "bytes"))
        val start = m.groupValues[1].toLong()
        val end = (m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        if (start >= bytes.size || end < start) {
            return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${bytes.size}"))
        }
        return Reply(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type,
            mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"))
    }
}
