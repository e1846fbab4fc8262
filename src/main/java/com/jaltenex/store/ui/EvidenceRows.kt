/*
 * Builds the list of badge rows that describe one build's evidence, in Persian or English. A
 * Boolean fa flag selects the language and is the outer key of every label map. badgeRows is the
 * entry point: it calls one row builder per check, then the signing, sensitive-permission, review
 * and quality builders. Each builder picks a Tone from the evidence and fills facts and limits
 * from Copy text. Lookups use getValue, so a kind or group with no entry in its map throws rather
 * than showing a blank. Interpolated values are wrapped in Unicode isolates so mixed-direction
 * text keeps its order, and the permission helpers reduce raw android.permission names to coarse
 * groups.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.Evidence

// Turns a build's [Evidence] into displayable badge rows.

private val CHECK_LABEL: Map<Boolean, Map<Evidence.Kind, String>> = mapOf(
    true to mapOf(
        Evidence.Kind.MALWARE to "اسکن بدافزار",
        Evidence.Kind.STATIC_ANALYSIS to "تحلیل ایستا",
        Evidence.Kind.DYNAMIC_SMOKE_TEST to "اجرای آزمایشی",
        Evidence.Kind.PRIVACY to "بررسی حریم خصوصی",
    ),
    false to mapOf(
        Evidence.Kind.MALWARE to "Malware scan",
        Evidence.Kind.STATIC_ANALYSIS to "Static analysis",
        Evidence.Kind.DYNAMIC_SMOKE_TEST to "Test run",
        Evidence.Kind.PRIVACY to "Privacy check",
    ),
)

/**
 * Labels for quality rows, keyed first by the fa flag and then by kind. qualityRow reads this map
 * with getValue, so every QualityKind that reaches it needs an entry in both languages.
 */
private val QUALITY_LABEL: Map<Boolean, Map<Evidence.QualityKind, String>> = mapOf(
    true to mapOf(
        Evidence.QualityKind.PERSIAN_RTL to "فارسی و راست‌به‌چپ",
        Evidence.QualityKind.LOW_MEMORY_DEVICE to "گوشی کم‌حافظه",
        Evidence.QualityKind.NETWORK to "شبکه",
        Evidence.QualityKind.PAYMENT_CLARITY to "شفافیت پرداخت",
    ),
    false to mapOf(
        Evidence.QualityKind.PERSIAN_RTL to "Persian and RTL",
        Evidence.QualityKind.LOW_MEMORY_DEVICE to "Low-memory phone",
        Evidence.QualityKind.NETWORK to "Network",
        Evidence.QualityKind.PAYMENT_CLARITY to "Payment clarity",
    ),
)

/** Display text for each known coverage-gap key, per language. */
val GAP_TEXT: Map<Boolean, Map<String, String>> = mapOf(
    true to mapOf(
        "known_signatures_only" to "تهدیدهایی که هنوز در قواعد این اسکنر شناخته نشده‌اند",
        "runtime_loaded_code" to "کدی که برنامه هنگام اجرا دانلود یا بارگذاری می‌کند",
        "short_automated_run" to "صفحه‌ها و رفتارهایی فراتر از یک اجرای کوتاه خودکار",
        "declared_and_observed_only" to "استفاده از داده‌ای که اعلام نشده یا هنگام بررسی دیده نشده است",
        "dev_fixture_not_inspected" to "هیچ‌چیز: این اسکنر آزمایشی چیزی را بررسی نکرده است",
    ),
    false to mapOf(
        "known_signatures_only" to "threats this scanner's rules do not yet know",
        "runtime_loaded_code" to "code the app downloads or loads while running",
        "short_automated_run" to "screens and behaviour beyond a short automated run",
        "declared_and_observed_only" to "data use that was not declared or not seen during the check",
        "dev_fixture_not_inspected" to "anything: this DEV scanner inspected nothing",
    ),
)

/**
 * The sensitive permission GROUPS surfaced instead of listing manifests.
 * Members are permission names without the "android.permission." prefix;
 * insertion order is display order.
 */
private val SENSITIVE_GROUPS: LinkedHashMap<String, List<String>> = linkedMapOf(
    "location" to listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION"),
    "camera" to listOf("CAMERA"),
    "microphone" to listOf("RECORD_AUDIO"),
    "contacts" to listOf("READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS"),
    "sms" to listOf("READ_SMS", "SEND_SMS", "RECEIVE_SMS", "RECEIVE_MMS", "RECEIVE_WAP_PUSH"),
    "calls" to listOf(
        "READ_CALL_LOG", "WRITE_CALL_LOG", "PROCESS_OUTGOING_CALLS",
        "CALL_PHONE", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "ANSWER_PHONE_CALLS",
    ),
    "calendar" to listOf("READ_CALENDAR", "WRITE_CALENDAR"),
    "storage" to listOf(
        "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
        "MANAGE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
    ),
    "body" to listOf("BODY_SENSORS", "BODY_SENSORS_BACKGROUND", "ACTIVITY_RECOGNITION"),
    "device" to listOf("SYSTEM_ALERT_WINDOW", "REQUEST_INSTALL_PACKAGES", "QUERY_ALL_PACKAGES"),
)

/**
 * Keys must match SENSITIVE_GROUPS exactly, because sensitiveRow and sensitiveGroupLabel look each
 * group up with getValue and would throw on a group missing here.
 */
private val SENSITIVE_LABEL: Map<Boolean, Map<String, String>> = mapOf(
    true to mapOf(
        "location" to "موقعیت مکانی",
        "camera" to "دوربین",
        "microphone" to "میکروفون",
        "contacts" to "مخاطبان",
        "sms" to "پیامک",
        "calls" to "تماس و تلفن",
        "calendar" to "تقویم",
        "storage" to "فایل‌ها و رسانه",
        "body" to "حسگرهای بدن و فعالیت",
        "device" to "کنترل دستگاه و برنامه‌ها",
    ),
    false to mapOf(
        "location" to "Location",
        "camera" to "Camera",
        "microphone" to "Microphone",
        "contacts" to "Contacts",
        "sms" to "SMS",
        "calls" to "Calls and phone",
        "calendar" to "Calendar",
        "storage" to "Files and media",
        "body" to "Body sensors and activity",
        "device" to "Device and app control",
    ),
)

/**
 * Reduce permissions to the sensitive groups they touch, in group order.
 */
fun sensitiveGroups(permissions: List<String>): List<String> {
    // Names without the platform prefix are dropped. The set removes duplicates and gives a fast
    // membership test for the filter below.
    val granted = permissions
        .filter { it.startsWith("android.permission.") }
        .map { it.removePrefix("android.permission.") }
        .toSet()
    // Iterating the linked map keeps group order, not input order. For example, prefixed CAMERA,
    // ACCESS_FINE_LOCATION and com.x.FOO give [location, camera]. An empty or prefix-free list
    // gives an empty list.
    return SENSITIVE_GROUPS.filterValues { members ->
        members.any { it in granted }
    }.keys.toList()
}

/** Group of one android.permission.X string, or null for anything outside the map. */
fun sensitiveGroupOf(permission: String): String? {
    if (!permission.startsWith("android.permission.")) return null
    val name = permission.removePrefix("android.permission.")
    // firstOrNull returns the first group that lists the name. No name appears in two groups of
    // the map, so at most one group can match. android.permission.INTERNET returns null.
    return SENSITIVE_GROUPS.entries.firstOrNull { (_, members) -> name in members }?.key
}

/**
 * Throws for a group not in SENSITIVE_LABEL, so callers should pass keys that came from
 * sensitiveGroups or sensitiveGroupOf.
 */
fun sensitiveGroupLabel(group: String, fa: Boolean): String = SENSITIVE_LABEL.getValue(fa).getValue(group)

// First-strong isolation around an interpolated value, so a Latin value inside
// RTL text (or the reverse) keeps its place in the sentence.
private fun isolate(text: String) = "\u2068$text\u2069"

/**
 * Builds one check's row, and the early returns fix the tone in priority order. Not run or unknown
 * gives gray, failed gives error, errored gives warning and any findings give warning. Only after
 * all of these does a pass pick its own tone.
 */
private fun checkRow(
    evidence: Evidence,
    check: Evidence.Check,
    f: EvidenceFormat,
): BadgeRow {
    val copy = Copy(f.fa)
    val label = CHECK_LABEL.getValue(f.fa).getValue(check.kind)
    // The id comes from the kind's wire value, so it is the same in both languages.
    val id = "check-${check.kind.wire}"

    val details = mutableListOf(
        copy.version(isolate(evidence.versionName.versionDigits(f.fa))),
    )
    if (check.outcome == Evidence.Outcome.NOT_RUN || check.outcome == Evidence.Outcome.UNKNOWN) {
        // A check that did not run has no date, tool or coverage gaps to report.
        return BadgeRow(id, Tone.GRAY, "$label: ${copy.notRun}", details, emptyList(), evidence.devOnly)
    }
    // Date and tool facts are appended only when present, after the version line. The details
    // order is therefore version, date, tool.
    check.finishedAt?.let { details.add(copy.on(f.instant(it))) }
    // A missing tool version is passed on as an empty string rather than dropping the tool line.
    check.tool?.let { details.add(copy.tool(it, check.toolVersion ?: "")) }

    // Only known values from the gap map are shown; anything else collapses
    // to one stable sentence. The raw field is never shown.
    val gaps = check.coverageGaps.orEmpty()
    val gapText = GAP_TEXT.getValue(f.fa)
    // Null gaps become an empty list, which counts as unsafe. With [runtime_loaded_code, foo], the
    // one unknown key makes safe false, so limits become the single noCoverage line and a later
    // pass turns gray.
    val safe = gaps.isNotEmpty() && gaps.all { it in gapText }
    val limitations = if (safe) gaps.map { copy.gap(gapText.getValue(it)) } else listOf(copy.noCoverage)

    // Failed and errored checks still carry the limits computed above, unlike not-run checks.
    if (check.outcome == Evidence.Outcome.FAILED) {
        return BadgeRow(id, Tone.ERROR, "$label: ${copy.failed}", details, limitations, evidence.devOnly)
    }
    if (check.outcome == Evidence.Outcome.ERROR) {
        return BadgeRow(id, Tone.WARNING, "$label: ${copy.error}", details, limitations, evidence.devOnly)
    }

    // Only findings tagged with this check's kind are counted.
    val findingCount = evidence.findings.count { it.check == check.kind }
    // True when findingsTotal exceeds the number of findings actually listed, meaning some
    // findings were left out of the list.
    val overflow = evidence.findingsTotal > evidence.findings.size
    if (findingCount > 0 || overflow) {
        // With findingCount 2 and overflow true, the label ends with f.n(2) followed by a plus
        // sign. With findingCount 0 and overflow true, it shows the formatted zero plus the sign.
        return BadgeRow(
            id, Tone.WARNING, "$label: ${copy.withFindings(f.n(findingCount.toLong()) + if (overflow) "+" else "")}",
            details, limitations, evidence.devOnly,
        )
    }

    // Malware scans use the no-detection text, and every other kind uses the passed text.
    val state = if (check.kind == Evidence.Kind.MALWARE) copy.noDetection else copy.passed
    // A pass is green only when every coverage gap is a known, displayable one.
    val tone = when {
        // devOnly is tested first, so a DEV pass is a warning even when every gap is known.
        evidence.devOnly -> Tone.WARNING
        safe -> Tone.SUCCESS
        else -> Tone.GRAY
    }
    return BadgeRow(id, tone, "$label: $state", details, limitations, evidence.devOnly)
}

/**
 * The row stays gray with a single no-review fact unless there is both an approval time and at
 * least one reviewer. An approvedAt value with reviewers 0 still gives the gray row.
 */
private fun reviewRow(evidence: Evidence, f: EvidenceFormat): BadgeRow {
    val copy = Copy(f.fa)
    val at = evidence.approvedAt
    if (at == null || evidence.reviewers < 1) {
        return BadgeRow(
            "review", Tone.GRAY, "${copy.review}: ${copy.noReviewLabel}",
            listOf(copy.noReview), emptyList(), evidence.devOnly,
        )
    }
    // Both the formatted and the raw reviewer count are passed to copy.approved.
    val n = f.n(evidence.reviewers)
    // Tone is brand, or warning for DEV evidence. The only limit is the fixed reviewLimit text.
    return BadgeRow(
        id = "review",
        tone = if (evidence.devOnly) Tone.WARNING else Tone.BRAND,
        label = copy.review,
        facts = listOf(
            copy.version(isolate(evidence.versionName.versionDigits(f.fa))),
            copy.approved(n, evidence.reviewers, f.instant(at)),
        ),
        limits = listOf(copy.reviewLimit),
        dev = evidence.devOnly,
    )
}

/**
 * Without signing data the row is gray and has no limits. With it, the certificate hash follows
 * the version and the optional check time.
 */
private fun signingRow(evidence: Evidence, f: EvidenceFormat): BadgeRow {
    val copy = Copy(f.fa)
    val signing = evidence.signing
    if (signing == null) {
        return BadgeRow(
            "signing", Tone.GRAY, "${copy.signing}: ${copy.signingNone}",
            listOf(copy.signingNoneFact), emptyList(), evidence.devOnly,
        )
    }
    val details = mutableListOf(copy.version(isolate(evidence.versionName.versionDigits(f.fa))))
    signing.checkedAt?.let { details.add(copy.on(f.instant(it))) }
    // The hash is isolated so its Latin characters keep their place inside Persian text.
    details.add(copy.signingCert(isolate(signing.certSha256)))
    return BadgeRow(
        "signing",
        if (evidence.devOnly) Tone.WARNING else Tone.SUCCESS,
        "${copy.signing}: ${copy.signingOk}",
        details,
        listOf(copy.signingLimit),
        evidence.devOnly,
    )
}

/**
 * Separates three cases. Null permissions are unknown and gray. A list that touches no sensitive
 * group gives success, or warning for DEV. A list that touches some group always gives warning.
 */
private fun sensitiveRow(evidence: Evidence, f: EvidenceFormat): BadgeRow {
    val copy = Copy(f.fa)
    val permissions = evidence.permissions
    if (permissions == null) {
        return BadgeRow(
            "sensitive", Tone.GRAY, "${copy.sensitive}: ${copy.sensitiveUnknown}",
            listOf(copy.sensitiveUnknownFact), emptyList(), evidence.devOnly,
        )
    }
    // Only group labels are shown, never the raw permission list.
    val groups = sensitiveGroups(permissions)
    // SENSITIVE_LABEL has the same keys as SENSITIVE_GROUPS, so every group returned by
    // sensitiveGroups resolves here.
    val groupLabels = groups.map { SENSITIVE_LABEL.getValue(f.fa).getValue(it) }
    val details = listOf(copy.version(isolate(evidence.versionName.versionDigits(f.fa))))
    if (groupLabels.isEmpty()) {
        return BadgeRow(
            "sensitive", if (evidence.devOnly) Tone.WARNING else Tone.SUCCESS,
            "${copy.sensitive}: ${copy.sensitiveNone}", details,
            listOf(copy.sensitiveLimit), evidence.devOnly,
        )
    }
    // Any sensitive group makes the row a warning regardless of devOnly. Labels are joined with
    // f.sep in group order, so location and camera become their two labels separated by f.sep.
    return BadgeRow(
        "sensitive", Tone.WARNING,
        "${copy.sensitive}: ${groupLabels.joinToString(f.sep)}", details,
        listOf(copy.sensitiveLimit), evidence.devOnly,
    )
}

/**
 * index is the entry's position in evidence.quality, which keeps row ids distinct within one
 * build.
 */
private fun qualityRow(
    evidence: Evidence,
    quality: Evidence.Quality,
    index: Int,
    f: EvidenceFormat,
): BadgeRow {
    val copy = Copy(f.fa)
    val details = mutableListOf(copy.version(isolate(evidence.versionName.versionDigits(f.fa))))
    // testedOn is formatted with f.date, while check and signing times go through f.instant.
    quality.testedOn?.let { details.add(copy.tested(f.date(it))) }
    // Device and network names are shown as given, each isolated.
    if (quality.devices.isNotEmpty()) details.add(copy.devices + ": " + quality.devices.joinToString(f.sep, transform = ::isolate))
    if (quality.networks.isNotEmpty()) details.add(copy.networks + ": " + quality.networks.joinToString(f.sep, transform = ::isolate))
    val state = if (quality.passed) copy.passedQuality else copy.limited
    // Success needs both a pass and non-DEV evidence. Limitations come straight from the quality
    // entry and are not mapped through a gap table as check gaps are.
    return BadgeRow(
        id = "quality-$index",
        tone = if (quality.passed && !evidence.devOnly) Tone.SUCCESS else Tone.WARNING,
        label = "${QUALITY_LABEL.getValue(f.fa).getValue(quality.kind)}: $state",
        facts = details,
        limits = quality.limitations,
        dev = evidence.devOnly,
    )
}

/**
 * Why the findings list is empty: a failed or errored check outranks a pass,
 * and with neither there is no result.
 */
fun emptyFindings(e: Evidence): EmptyFindings = when {
    // Branch order matters: with checks [PASSED, ERROR] the first branch wins and gives
    // INCOMPLETE. An empty checks list falls through to NO_RESULT.
    e.checks.any {
        it.outcome == Evidence.Outcome.FAILED || it.outcome == Evidence.Outcome.ERROR
    } -> EmptyFindings.INCOMPLETE
    // Reached only when nothing failed or errored. Checks that are all NOT_RUN or UNKNOWN also
    // fall through to NO_RESULT.
    e.checks.any { it.outcome == Evidence.Outcome.PASSED } -> EmptyFindings.REPORTED
    else -> EmptyFindings.NO_RESULT
}

/**
 * Rows are ordered as checks in their given order, then signing, sensitive and review, then
 * quality entries. Signing, sensitive and review rows are always added, in gray when their data is
 * missing.
 */
fun badgeRows(e: Evidence, f: EvidenceFormat): List<BadgeRow> = buildList {
    e.checks.forEach { add(checkRow(e, it, f)) }
    add(signingRow(e, f))
    add(sensitiveRow(e, f))
    // Rendered even when not approved.
    add(reviewRow(e, f))
    e.quality.forEachIndexed { index, q -> add(qualityRow(e, q, index, f)) }
}

/**
 * Known categories get their localized name. Any other key is shown as given inside a
 * left-to-right isolate, U+2066 to U+2069, so a Latin key keeps its order in Persian text.
 */
fun categoryLabel(category: String, fa: Boolean): String =
    CATEGORY_NAMES.getValue(fa)[category] ?: "\u2066$category\u2069"

/**
 * Declared after categoryLabel but read only when that function runs, by which time the file's
 * top-level properties are initialized.
 */
private val CATEGORY_NAMES = mapOf(
    true to mapOf("books" to "کتاب", "tools" to "ابزارها", "education" to "آموزش", "finance" to "مالی"),
    false to mapOf("books" to "Books", "tools" to "Tools", "education" to "Education", "finance" to "Finance"),
)
