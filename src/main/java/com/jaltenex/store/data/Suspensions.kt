package com.jaltenex.store.data

import com.jaltenex.store.core.UntrustedText
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Parsing of suspension pages and of the reason copy; reasons are matched by their wire codes. */

private val packageRe = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")

/** Parse a page of suspensions. Strict about the shape of each entry and the cursor value. Throws on anything that does not match. */
fun parseSuspensionPage(body: String): SuspensionPage {
    // A missing key or a value of the wrong JSON kind throws here or below, so one bad entry
    // rejects the whole page.
    val root = Json.parseToJsonElement(body).jsonObject
    val items = root.getValue("items").jsonArray.map { element ->
        val entry = element.jsonObject
        val packageId = entry.getValue("package_id").jsonPrimitive.content
        // The id must be two or more dot-separated segments, each starting with a letter: "a.b1"
        // passes, "com" and "a..b" fail.
        require(packageRe.matches(packageId)) { "bad package id" }
        val versionCode = entry.getValue("version_code").jsonPrimitive.long
        require(versionCode > 0) { "bad version code" }
        val reasonPrimitive = entry.getValue("reason").jsonPrimitive
        // A numeric or boolean reason would otherwise pass through as its text form.
        require(reasonPrimitive.isString) { "reason must be a string" }
        val suspendedAt = Instant.parse(entry.getValue("suspended_at").jsonPrimitive.content)
        val reason = SuspensionReason.fromWire(reasonPrimitive.content)
        Suspension(packageId, versionCode, suspendedAt, reason)
    }
    val cursorElement = root.getValue("next_cursor")
    // JsonNull is itself a JsonPrimitive whose isString is false, so it must be tested first or a
    // null cursor would fail the check below.
    val nextCursor = if (cursorElement is JsonNull) null else {
        val cursorPrimitive = cursorElement as? JsonPrimitive
        require(cursorPrimitive != null && cursorPrimitive.isString) { "next_cursor must be a string or null" }
        cursorPrimitive.content
    }
    return SuspensionPage(items, nextCursor)
}

/** Parse the bilingual reason copy. Entries whose code is not a known reason are skipped. */
fun parseSuspensionReasons(body: String): List<SuspensionCopy> =
    Json.parseToJsonElement(body).jsonObject.getValue("items").jsonArray.mapNotNull { element ->
        val entry = element.jsonObject
        val code = entry.getValue("code").jsonPrimitive.content
        // A code unknown to this build drops only that entry, so the rest of the copy still loads.
        val reason = SuspensionReason.entries.firstOrNull {
            it.wire == code
        } ?: return@mapNotNull null
        SuspensionCopy(
            reason = reason,
            titleEn = entry.localisedText("title", "en"),
            titleFa = entry.localisedText("title", "fa"),
            bodyEn = entry.localisedText("body", "en"),
            bodyFa = entry.localisedText("body", "fa"),
        )
    }

// A missing or malformed section or language throws, rejecting the whole payload.
private fun JsonObject.localisedText(section: String, lang: String): String =
    UntrustedText.neutralise((getValue(section) as JsonObject).getValue(lang).jsonPrimitive.content)
