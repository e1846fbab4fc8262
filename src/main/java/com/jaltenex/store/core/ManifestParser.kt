/*
 * Turns manifest JSON text into a DownloadManifest plus the canonical bytes its signature covers,
 * and returns null instead of throwing on any bad input. Each cast, require and !! inside the try
 * throws on a missing key or a wrong type, and the single catch turns all of these into null.
 */
package com.jaltenex.store.core

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

object ManifestParser {
    fun parse(text: String): ParsedManifest? {
        return try {
            val root = Json.parseToJsonElement(text) as JsonObject
            // str accepts only a JSON string, and int accepts only a non-string number that fits a
            // Long, so "5" or 5.5 fails.
            fun str(name: String) = (root[name] as JsonPrimitive).also { require(it.isString) }.content
            fun int(name: String) = (root[name] as JsonPrimitive).also { require(!it.isString) }.longOrNull!!

            val manifest = DownloadManifest(
                packageId = str("package_id"),
                versionCode = int("version_code"),
                apkUrl = str("apk_url"),
                sha256 = str("sha256"),
                sizeBytes = int("size_bytes"),
                signerCertSha256 = str("signer_cert_sha256"),
                minSdk = if ("min_sdk" in root) Math.toIntExact(int("min_sdk")) else null,
                devOnly = root["dev_only"]?.let { (it as JsonPrimitive).also { p -> require(!p.isString) }.booleanOrNull!! } ?: false,
                issuedAt = Instant.parse(str("issued_at")),
                expiresAt = Instant.parse(str("expires_at")),
                keyId = str("key_id"),
                signature = str("signature"),
                signerAncestorsSha256 = root["signer_ancestors_sha256"]
                    ?.let { (it as JsonArray).also { a -> require(a.isNotEmpty()) } }?.map { (it as JsonPrimitive).also { p -> require(p.isString) }.content } ?: emptyList(),
            )
            // The canonical form drops only the signature and sorts the keys, so key order in the
            // input does not change these bytes.
            ParsedManifest(manifest, canonical = JsonObject(root.filterKeys { it != "signature" }.toSortedMap()).toString().toByteArray())
        } catch (_: Throwable) {
            null
        }
    }
}
