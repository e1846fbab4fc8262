package com.jaltenex.store.data

import com.jaltenex.store.core.UntrustedText

import java.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// The public category contract, checked before a name enters a request or the UI.
val CATEGORY = Regex("^[a-z][a-z0-9_-]{0,63}$")

// A lowercase hex SHA-256 digest (64 chars). Anything else is dropped.
val SHA256_HEX = Regex("^[0-9a-f]{64}$")

/**
 * package_id, title and version_name are required: a missing key makes getValue throw. Optional
 * fields that are absent or malformed become null instead of failing the row.
 */
fun parseCatalogueApp(o: JsonObject): CatalogueApp {
    // Optional text field, neutralised; null when absent or not a primitive.
    fun str(k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull?.let { UntrustedText.neutralise(it) }

    // The arguments are positional, so their order must match the CatalogueApp constructor.
    return CatalogueApp(
        UntrustedText.neutralise(o.getValue("package_id").jsonPrimitive.content),
        UntrustedText.neutralise(o.getValue("title").jsonPrimitive.content),
        str("title_fa"),
        str("summary"),
        str("publisher_name"),
        str("category"),
        UntrustedText.neutralise(o.getValue("version_name").jsonPrimitive.content),
        (o["version_code"] as? JsonPrimitive)?.longOrNull,
        (o["size_bytes"] as? JsonPrimitive)?.longOrNull,
        (o["icon_sha256"] as? JsonPrimitive)?.contentOrNull?.takeIf { SHA256_HEX.matches(it) },
        (o["scanned_at"] as? JsonPrimitive)?.contentOrNull?.let { runCatching { Instant.parse(it) }.getOrNull() },
        o.flag("first_party"),
    )
}
