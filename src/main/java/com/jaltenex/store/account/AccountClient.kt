package com.jaltenex.store.account

import com.jaltenex.store.core.ProblemCode
import com.jaltenex.store.core.UntrustedText
import com.jaltenex.store.data.ApiProblem
import com.jaltenex.store.data.parseCatalogueApp
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Store's account client. Redirects are never followed: nothing here
 * opens URL material the response supplied.
 */
class AccountClient(
    http: OkHttpClient,
    baseUrl: String,
    /**
     * The shared sign-in service's origin. The only host a returned sign-in
     * URL may point at.
     */
    ssoOrigin: String,
    private val allowsCleartext: (String) -> Boolean = { false },
    /**
     * The deadline for one call end to end: connecting, the request and the
     * whole body together.
     */
    private val wholeCallSeconds: Long = 60,
) : AccountApi {
    // Trailing slashes are trimmed so segments join on cleanly: ".../api/" plus "account" gives
    // ".../api/account". Cleartext is allowed only for hosts allowsCleartext accepts.
    private val base = baseUrl.trimEnd('/').toHttpUrl().also {
        require(it.isHttps || allowsCleartext(it.host)) { "the account API must be https" }
    }

    // The sign-in service is taken as an origin: no path, no query.
    private val sso = ssoOrigin.toHttpUrl().also {
        require(it.isHttps || allowsCleartext(it.host)) { "the shared service must be https" }
        require(it.encodedPath == "/" && it.query == null) { "the shared service is an origin, with no path" }
    }

    // Redirects are refused, https ones too: nothing here follows a location
    // the response supplied.
    private val http = http.newBuilder().followRedirects(false).followSslRedirects(false).build()

    private fun send(
        path: List<String>,
        method: String = "GET",
        token: String? = null,
        body: JsonObject? = null,
    ): String {
        // Each segment is added and encoded on its own, so a "/" inside one cannot add a path
        // level.
        val url = base.newBuilder().apply { path.forEach { addPathSegment(it) } }.build()
        // A request with no body still needs a body for some methods (PUT,
        // POST, DELETE). An empty one; GET cannot carry content.
        val reqBody = when {
            body != null -> body.toString().toRequestBody(JSON)
            method == "GET" -> null
            else -> ByteArray(0).toRequestBody(null)
        }
        val request = Request.Builder().url(url).method(method, reqBody).apply {
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        // The whole-call deadline - see wholeCallSeconds.
        val call = http.newCall(request)
        // Without this, only the per-phase connect, read and write timeouts would apply, and a
        // slow trickle could keep a call open indefinitely.
        call.timeout().timeout(wholeCallSeconds, TimeUnit.SECONDS)
        call.execute().use { resp ->
            val text = resp.peekBody(MAX_JSON).string()
            // Any non-2xx status becomes an ApiProblem. Retry-After is kept only in its
            // plain-seconds form; a date form gives null.
            if (!resp.isSuccessful) {
                throw ApiProblem(
                    resp.code,
                    ProblemCode.fromBody(text),
                    resp.header("Retry-After")?.trim()?.toLongOrNull(),
                )
            }
            return text
        }
    }

    // A response that does not have the expected shape is a failed call.
    private fun <T> parsed(f: () -> T): T =
        try {
            f()
        } catch (_: RuntimeException) {
            throw IOException("malformed account response")
        }

    // Non-empty, at most max characters, and only visible ASCII, so no space, control or non-ASCII
    // character: "ab c" fails.
    private fun String.printable(max: Int): Boolean =
        isNotEmpty() && length <= max && all { it.code in 0x21..0x7E }

    override fun beginSignIn(lang: SignInLang, intent: SignInIntent): SignInStart {
        val response = send(
            listOf("account", "sign-in"),
            method = "POST",
            body = buildJsonObject {
                put("surface", "hub")
                put("lang", lang.wire)
                put("intent", intent.wire)
            },
        )
        return parsed {
            val o = Json.parseToJsonElement(response).jsonObject

            val authorizationUrl = o.getValue("authorization_url").jsonPrimitive.content
            val url = authorizationUrl.toHttpUrlOrNull()
                ?: error("not a url")
            // The address is checked first.
            check(url.isHttps || allowsCleartext(url.host))
            // Only the pinned origin: the same scheme, host and port.
            check(
                url.scheme == sso.scheme &&
                    url.host == sso.host &&
                    url.port == sso.port,
            )
            // Exactly one state parameter.
            val flowState = url.queryParameterValues("state").singleOrNull()
                ?: error("not one state")
            val browserBinding = o.getValue("browser_binding").jsonPrimitive.content
            val expires = o.getValue("expires_in").jsonPrimitive.long
            // The flow must last between one second and MAX_FLOW_SECONDS, so 0 or 7200 fails.
            check(flowState.printable(128) && browserBinding.printable(128) && expires in 1..MAX_FLOW_SECONDS)
            SignInStart(authorizationUrl, browserBinding, flowState, expires)
        }
    }

    override fun finishSignIn(state: String, binding: String, code: String?, error: String?): IssuedSession {
        val response = send(
            listOf("account", "callback"),
            method = "POST",
            body = buildJsonObject {
                put("flow_state", state)
                put("browser_binding", binding)
                code?.let { put("code", it) }
                error?.let { put("error", it) }
            },
        )
        return parsed {
            val o = Json.parseToJsonElement(response).jsonObject
            val token = o.getValue("session_token").jsonPrimitive.content
            // The prefix and the length are checked before it goes anywhere
            // else: this string becomes the session token.
            check(token.startsWith("esa_") && token.printable(256))
            IssuedSession(
                token = token,
                expiresAt = Instant.parse(o.getValue("expires_at").jsonPrimitive.content),
                idleTimeoutSecs = o.getValue("idle_timeout_secs").jsonPrimitive.int,
            )
        }
    }

    override fun account(token: String): AccountState {
        val response = send(listOf("account"), token = token)
        return parsed {
            val o = Json.parseToJsonElement(response).jsonObject
            AccountState(
                expiresAt = Instant.parse(o.getValue("expires_at").jsonPrimitive.content),
                idleTimeoutSecs = o.getValue("idle_timeout_secs").jsonPrimitive.int,
            )
        }
    }

    override fun saved(token: String): List<SavedApp> {
        val response = send(listOf("account", "saved-apps"), token = token)
        return parsed {
            val items = Json.parseToJsonElement(response)
                .jsonObject.getValue("items").jsonArray
            items.map { item ->
                val o = item.jsonObject
                val packageId = o.getValue("package_id").jsonPrimitive.content
                    .also { check(PACKAGE.matches(it)) }
                // The app is parsed only when the entry is available; a missing or non-object
                // "app" leaves it null.
                val app = if (o.getValue("available").jsonPrimitive.boolean) {
                    (o["app"] as? JsonObject)?.let { parseCatalogueApp(it) }
                } else null
                SavedApp(
                    // What came off the wire is neutralised before it is kept.
                    packageId = UntrustedText.neutralise(packageId),
                    savedAt = Instant.parse(o.getValue("saved_at").jsonPrimitive.content),
                    app = if (app?.packageId == packageId) app else null,
                )
            }
        }
    }

    private fun savedPath(packageId: String): List<String> {
        // A package name can carry neither a dot segment nor anything else odd,
        // but the rule is enforced before the path is built rather than
        // trusted to the next system down.
        if (!PACKAGE.matches(packageId)) throw ApiProblem(404, "invalid_package")
        return listOf("account", "saved-apps", packageId)
    }

    override fun save(token: String, packageId: String) {
        send(savedPath(packageId), method = "PUT", token = token)
    }

    override fun remove(token: String, packageId: String) {
        send(savedPath(packageId), method = "DELETE", token = token)
    }

    override fun logout(token: String) {
        send(listOf("account", "logout"), method = "POST", token = token)
    }

    override fun close(token: String) {
        send(listOf("account"), method = "DELETE", token = token)
    }

    private companion object {
        val JSON = "application/json".toMediaType()

        // The longest a sign-in may stay open, and the most of a response
        // body that is read.
        const val MAX_FLOW_SECONDS = 3600L
        const val MAX_JSON = 4L * 1024 * 1024

        /**
         * At least two dot-separated parts, each starting with a letter: "com.app" matches; "app",
         * "com..app" and "com.1app" do not.
         */
        val PACKAGE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")
    }
}
