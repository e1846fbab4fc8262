package com.jaltenex.store.data

import com.jaltenex.store.core.UntrustedText
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Display-ready review evidence for one version (read model).
 *
 * Immutable; the enums here are hand-written closed sets carrying their wire strings.
 */
data class Evidence(
    val versionName: String,
    val devOnly: Boolean,
    val signing: Signing?,
    val permissions: List<String>?,
    val checks: List<Check>,
    val findings: List<Finding>,
    val findingsTotal: Long,
    val reviewers: Long,
    val approvedAt: Instant?,
    val quality: List<Quality>,
    /** Screenshot blobs, in the given order. */
    val screenshots: List<Screenshot>,
) {
    data class Check(
        val kind: Kind,
        val outcome: Outcome,
        val tool: String?,
        val toolVersion: String?,
        val finishedAt: Instant?,
        /** Parts the check did not cover, or null when none are given. */
        val coverageGaps: List<String>?,
    )

    /**
     * check is null when a finding belongs to no automated-check Kind. Severity is a free string,
     * not a closed enum.
     */
    data class Finding(
        val check: Kind?,
        val severity: String,
        val ruleId: String,
    )

    /** Closed set of automated-check kinds with their wire strings. */
    enum class Kind(val wire: String) {
        /**
         * Each wire string is kept separate from its constant name.
         */
        MALWARE("malware"),
        STATIC_ANALYSIS("static_analysis"),
        DYNAMIC_SMOKE_TEST("dynamic_smoke_test"),
        PRIVACY("privacy"),
    }

    /** Outcome of an automated check. */
    enum class Outcome {
        /**
         * Unlike Kind and QualityKind, Outcome carries no wire string.
         */
        PASSED, FAILED, ERROR, NOT_RUN, UNKNOWN,
    }

    /**
     * These lists are never null, so "none" is an empty list. In Check.coverageGaps, by contrast,
     * null means nothing was given.
     */
    data class Quality(
        val kind: QualityKind,
        val passed: Boolean,
        val testedOn: LocalDate?,
        val devices: List<String>,
        val networks: List<String>,
        val limitations: List<String>,
    )

    /** Closed set of quality-evidence kinds with their wire strings. */
    enum class QualityKind(val wire: String) {
        PERSIAN_RTL("persian_rtl"),
        LOW_MEMORY_DEVICE("low_memory_device"),
        NETWORK("network"),
        PAYMENT_CLARITY("payment_clarity"),
    }

    /**
     * One store-hosted screenshot: the content-addressed [sha256] plus its captions and alt
     * text, null when absent.
     */
    data class Screenshot(
        val sha256: String,
        val altFa: String? = null,
        val altEn: String? = null,
        val captionFa: String? = null,
        val captionEn: String? = null,
    )

    /**
     * certSha256 is always present, but checkedAt may be null.
     */
    data class Signing(
        val certSha256: String,
        val checkedAt: Instant?,
    )
}

/**
 * Only string primitives count, so numbers, booleans and JSON null all give null.
 */
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Neutralised optional string (null = absent or not a string). */
private fun JsonObject.text(k: String): String? = str(k)?.let(UntrustedText::neutralise)

/**
 * An unparseable timestamp becomes null and does not fail the release.
 */
private fun JsonObject.instant(k: String): Instant? = str(k)?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** Neutralised entries of a JSON array (null if the array is absent). */
private fun JsonObject.texts(k: String): List<String>? =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.let(UntrustedText::neutralise) }

private fun kind(s: String?) = Evidence.Kind.entries.firstOrNull { it.wire == s }

private const val MAX_ALT = 300
private const val MAX_CAPTION = 120
private const val MAX_SCREENSHOTS = 20

/**
 * Tabs and line breaks become spaces, then the text is trimmed and cut to max characters; a blank
 * result is null. For example, "\tHi\n" gives "Hi".
 */
private fun JsonObject.line(k: String, max: Int): String? =
    text(k)?.replace('\n', ' ')
        ?.replace('\t', ' ')
        ?.trim()
        ?.take(max)
        ?.takeIf(String::isNotEmpty)

/** Parse one signed screenshot; without a valid sha256 digest there is no asset. */
internal fun parseScreenshot(e: JsonElement): Evidence.Screenshot? {
    val o = e as? JsonObject ?: return null
    val sha = o.str("sha256")?.takeIf { SHA256_HEX.matches(it) } ?: return null
    return Evidence.Screenshot(
        sha,
        o.line("alt_fa", MAX_ALT),
        o.line("alt_en", MAX_ALT),
        o.line("caption_fa", MAX_CAPTION),
        o.line("caption_en", MAX_CAPTION),
    )
}

/**
 * Parse one release element into [Evidence]. `version_name`, `checks`
 * and `findings` are mandatory; a check with an unknown kind is skipped,
 * and malformed optional fields become null or are dropped.
 */
internal fun parseEvidence(o: JsonObject): Evidence {
    // If a kind appears more than once, only its first check is used. A missing or non-array
    // checks field throws, and so does any element that is not an object.
    val parsed = (o["checks"] as JsonArray)
        .map { it.jsonObject }
        .mapNotNull { c ->
            val k = kind(c.str("kind")) ?: return@mapNotNull null
            Evidence.Check(
                k,
                when (c.str("outcome")) {
                    // A missing outcome and an unrecognised one both map to UNKNOWN.
                    null -> Evidence.Outcome.UNKNOWN

                    "passed" -> Evidence.Outcome.PASSED

                    "failed" -> Evidence.Outcome.FAILED

                    "error" -> Evidence.Outcome.ERROR

                    "not_run" -> Evidence.Outcome.NOT_RUN

                    else -> Evidence.Outcome.UNKNOWN
                },
                c.text("tool"),
                c.text("tool_version"),
                c.instant("finished_at"),
                (c["coverage_gaps"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            )
        }

    // Every finding is kept. An unknown check kind stays null, and a missing severity or rule_id
    // becomes empty.
    val findings = (o["findings"] as JsonArray).map { it.jsonObject }
        .map {
            Evidence.Finding(
                kind(it.str("check")),
                it.text("severity").orEmpty(),
                it.text("rule_id").orEmpty(),
            )
        }

    val r = o["review"] as? JsonObject
    val s = o["signing"] as? JsonObject

    val quality = (o["quality_badges"] as? JsonArray)
        ?.map { it.jsonObject }
        ?.mapNotNull { b ->
            val q = Evidence.QualityKind.entries.firstOrNull { it.wire == b.str("kind") } ?: return@mapNotNull null
            val limitations = b.texts("limitations").orEmpty()
            // A badge without any limitations is dropped entirely.
            if (limitations.isEmpty()) return@mapNotNull null

            Evidence.Quality(
                q,
                b.str("result") == "passed",
                b.str("tested_on")?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                b.texts("devices").orEmpty(),
                b.texts("networks").orEmpty(),
                limitations,
            )
        }
        .orEmpty()

    return Evidence(
        // Mandatory.
        o.text("version_name") ?: throw IllegalArgumentException("version_name"),
        o["dev_only"].let { if (it is JsonPrimitive) it.booleanOrNull ?: true else true },
        s?.let { s.str("cert_sha256")?.takeIf { d -> SHA256_HEX.matches(d) }?.let { d -> Evidence.Signing(d, s.instant("checked_at")) } },
        o.texts("permissions"),
        // One slot per kind, in enum order; a kind without a check counts as not run.
        Evidence.Kind.entries.map { k -> parsed.firstOrNull { it.kind == k } ?: Evidence.Check(k, Evidence.Outcome.NOT_RUN, null, null, null, null) },
        findings,
        // The total can exceed the published subset; never below it.
        maxOf((o["findings_total"] as? JsonPrimitive)?.longOrNull ?: Long.MAX_VALUE, findings.size.toLong()),
        (r?.get("reviewers") as? JsonPrimitive)?.longOrNull ?: 0,
        r?.instant("approved_at"),
        quality,
        (o["screenshots"] as? JsonArray).orEmpty().take(MAX_SCREENSHOTS).mapNotNull(::parseScreenshot).distinctBy(Evidence.Screenshot::sha256),
    )
}
