package com.jaltenex.store.data

import java.time.Instant
import java.time.LocalDate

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
