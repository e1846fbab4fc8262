package com.jaltenex.store.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Typed codes from the backend, accepted only when they match a safe
 * lowercase identifier format.
 */
object ProblemCode {
    /**
     * Lowercase letter first, then up to 63 lowercase letters, digits or underscores (64 total).
     */
    private val SAFE = Regex("^[a-z][a-z0-9_]{0,63}$")
    fun safe(raw: String?): String? = raw?.takeIf { SAFE.matches(it) }
    /**
     * Bad JSON, a non-object body, or a non-primitive or null code all give null.
     */
    fun fromBody(body: String): String? =
        safe(runCatching { Json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.contentOrNull }.getOrNull())
}
