package com.jaltenex.store.ui

import com.jaltenex.store.core.localDigits
import com.jaltenex.store.data.Listing
import com.jaltenex.store.data.ProblemKind
import java.util.Locale

/** Android API level → public release number (for the "Android 13 · API 33" rows). */
private val ANDROID_VERSIONS = mapOf(
    21 to "5.0", 22 to "5.1", 23 to "6.0", 24 to "7.0", 25 to "7.1",
    26 to "8.0", 27 to "8.1", 28 to "9", 29 to "10", 30 to "11",
    31 to "12", 32 to "12L", 33 to "13", 34 to "14", 35 to "15", 36 to "16",
)

// ============================================================================================
//  Permissions — every permission an app declares, shown plainly.
//  Labels are hand-written for common permissions; the rest fall back to their sensitive group's
//  label or a generic one rather than the raw `android.permission.X` string.
// ============================================================================================

/** fa/en label for a permission's bare name (without the `android.permission.` prefix). */
private val PERMISSION_LABELS: Map<String, Pair<String, String>> = mapOf(
    "CAMERA" to ("دوربین" to "Camera"),
    "RECORD_AUDIO" to ("ضبط صدا با میکروفون" to "Record audio with the microphone"),
    "ACCESS_FINE_LOCATION" to ("موقعیت دقیق" to "Precise location"),
    "ACCESS_COARSE_LOCATION" to ("موقعیت تقریبی" to "Approximate location"),
    "ACCESS_BACKGROUND_LOCATION" to ("موقعیت در پس‌زمینه" to "Location in the background"),
    "READ_CONTACTS" to ("خواندن مخاطبان" to "Read contacts"),
    "WRITE_CONTACTS" to ("تغییر مخاطبان" to "Change contacts"),
    "GET_ACCOUNTS" to ("دیدن حساب‌های دستگاه" to "See the device's accounts"),
    "READ_SMS" to ("خواندن پیامک" to "Read SMS"),
    "SEND_SMS" to ("ارسال پیامک" to "Send SMS"),
    "RECEIVE_SMS" to ("دریافت پیامک" to "Receive SMS"),
    "CALL_PHONE" to ("برقراری تماس" to "Make calls"),
    "READ_PHONE_STATE" to ("وضعیت تلفن" to "Phone status"),
    "READ_PHONE_NUMBERS" to ("خواندن شماره تلفن" to "Read phone numbers"),
    "READ_CALL_LOG" to ("خواندن فهرست تماس‌ها" to "Read the call log"),
    "READ_CALENDAR" to ("خواندن تقویم" to "Read the calendar"),
    "WRITE_CALENDAR" to ("تغییر تقویم" to "Change the calendar"),
    "READ_EXTERNAL_STORAGE" to ("خواندن فایل‌ها" to "Read files"),
    "WRITE_EXTERNAL_STORAGE" to ("نوشتن فایل‌ها" to "Write files"),
    "MANAGE_EXTERNAL_STORAGE" to ("دسترسی به همه فایل‌ها" to "Access all files"),
    "READ_MEDIA_IMAGES" to ("خواندن عکس‌ها" to "Read photos"),
    "READ_MEDIA_VIDEO" to ("خواندن ویدیوها" to "Read videos"),
    "READ_MEDIA_AUDIO" to ("خواندن فایل‌های صوتی" to "Read audio files"),
    "BODY_SENSORS" to ("حسگرهای بدن" to "Body sensors"),
    "ACTIVITY_RECOGNITION" to ("تشخیص فعالیت بدنی" to "Physical activity"),
    "SYSTEM_ALERT_WINDOW" to ("نمایش روی برنامه‌های دیگر" to "Display over other apps"),
    "REQUEST_INSTALL_PACKAGES" to ("نصب برنامه‌های دیگر" to "Install other apps"),
    "QUERY_ALL_PACKAGES" to ("دیدن همه برنامه‌های نصب‌شده" to "See all installed apps"),
    "INTERNET" to ("دسترسی به اینترنت" to "Internet access"),
    "ACCESS_NETWORK_STATE" to ("دیدن وضعیت شبکه" to "See network status"),
    "ACCESS_WIFI_STATE" to ("دیدن وضعیت وای‌فای" to "See Wi-Fi status"),
    "POST_NOTIFICATIONS" to ("اعلان‌ها" to "Notifications"),
    "VIBRATE" to ("لرزش" to "Vibration"),
    "WAKE_LOCK" to ("روشن نگه داشتن دستگاه" to "Keep the device awake"),
    "RECEIVE_BOOT_COMPLETED" to ("اجرا پس از روشن شدن دستگاه" to "Run at start-up"),
    "FOREGROUND_SERVICE" to ("کار در پیش‌زمینه" to "Run in the foreground"),
    "USE_BIOMETRIC" to ("اثر انگشت یا چهره" to "Fingerprint or face"),
    "BLUETOOTH_CONNECT" to ("اتصال بلوتوث" to "Bluetooth connections"),
    "NFC" to ("NFC" to "NFC"),
)

/** fa/en label for a Play Data-Safety data `type` (e.g. `location`, `photos_media`). */
private val PRIVACY_DATA_LABELS: Map<String, Pair<String, String>> = mapOf(
    "location" to ("موقعیت" to "Location"),
    "contacts" to ("مخاطبان" to "Contacts"),
    "photos_media" to ("عکس و رسانه" to "Photos and media"),
    "files" to ("فایل‌ها" to "Files"),
    "camera" to ("دوربین" to "Camera"),
    "microphone" to ("میکروفون" to "Microphone"),
    "phone_number" to ("شماره تلفن" to "Phone number"),
    "email" to ("نشانی ایمیل" to "Email address"),
    "name" to ("نام" to "Name"),
    "device_id" to ("شناسه دستگاه" to "Device ID"),
    "app_activity" to ("فعالیت در برنامه" to "App activity"),
    "crash_logs" to ("گزارش خرابی" to "Crash reports"),
    "messages" to ("پیام‌ها" to "Messages"),
    "calendar" to ("تقویم" to "Calendar"),
    "health" to ("سلامت" to "Health"),
    "financial" to ("اطلاعات مالی" to "Financial details"),
    "installed_apps" to ("برنامه‌های نصب‌شده" to "Installed apps"),
)

private val OTHER_DATA = "نوع دیگری از داده" to "Another kind of data"

/** fa/en label for a Play Data-Safety `purpose` code. */
private val PRIVACY_PURPOSE_LABELS: Map<String, Pair<String, String>> = mapOf(
    "app_function" to ("کارکرد برنامه" to "App functionality"),
    "analytics" to ("آمار" to "Analytics"),
    "personalisation" to ("شخصی‌سازی" to "Personalisation"),
    "advertising" to ("تبلیغات" to "Advertising"),
    "account_management" to ("مدیریت حساب" to "Account management"),
    "security" to ("امنیت و جلوگیری از تقلب" to "Security and fraud prevention"),
    "communication" to ("ارتباط ناشر" to "Publisher messages"),
)

private val OTHER_PURPOSE = "هدفی دیگر" to "Another purpose"

// ============================================================================================
//  Functions
// ============================================================================================

/** e.g. "Android 13 · API 33". A level we don't know is shown without a release number rather
 *  than guessed. */
fun androidLevelText(api: Int, fa: Boolean): String {
    // The API part is always present. An unlisted level such as 20 yields just "API 20".
    val apiText = "API ${api.toString().localDigits(fa)}"
    val version = ANDROID_VERSIONS[api] ?: return apiText
    val os = if (fa) "اندروید" else "Android"
    // The release number is also passed through `localDigits`, so "12L" keeps its letter but its
    // digits follow the language.
    return "$os ${version.localDigits(fa)} · $apiText"
}

/**
 * Raw `android.permission.*` strings → rows a person can actually read. Unknown ones become a
 * labelled group (or an honest "another permission") instead of the bare permission string. Result
 * order is the manifest's order, with sensitive permissions grouped at the top.
 */
fun permissionRows(
    permissions: List<String>,
    reasons: Map<String, Listing.Reason>,
    fa: Boolean,
): List<PermissionRow> = permissions
    .distinct()
    .map { full ->
        val bare = full.removePrefix("android.permission.").takeIf { full.startsWith("android.permission.") }
        // Gets the full string, prefix included, so custom permissions can still be grouped. A row
        // is sensitive exactly when this is non-null.
        val group = sensitiveGroupOf(full)
        // Fallback order: hand-written label, then sensitive-group label, then the generic one. A
        // permission without the `android.permission.` prefix has `bare` null, so it skips the
        // hand-written table.
        val label = bare?.let { PERMISSION_LABELS[it] }?.let { (p, e) -> if (fa) p else e }
            ?: group?.let { sensitiveGroupLabel(it, fa) }
            ?: if (fa) "دسترسی دیگر" else "Another permission"
        // Reasons are keyed by the full permission string. A reason in only one language is shown
        // in that language.
        PermissionRow(
            id = full,
            label = label,
            reason = reasons[full]?.let { if (fa) it.fa ?: it.en else it.en ?: it.fa },
            sensitive = group != null,
        )
    }
    // Sensitive first (the ones a person is weighing), then the rest. Stable within each group.
    .sortedBy { !it.sensitive }

/** Bilingual text → one string for the active language, falling back to the other field. */
fun pick(fa: Boolean, faText: String?, enText: String?): String? =
    pickWithLanguage(fa, faText, enText)?.text

fun pickWithLanguage(fa: Boolean, faText: String?, enText: String?): Picked? {
    // Returns null only when both texts are null. A missing side falls back to the other one,
    // whatever `fa` asks for, and `Picked.fa` reports the language actually returned.
    val faText = faText ?: return enText?.let { Picked(it, fa = false) }
    val enText = enText ?: return faText.let { Picked(it, fa = true) }
    // Both texts present: the active language wins and the other text is ignored.
    return if (fa) Picked(faText, fa = true) else Picked(enText, fa = false)
}

fun privacyDataLabel(code: String, fa: Boolean): String {
    // An unlisted data type shows the generic label rather than its raw code.
    val label = PRIVACY_DATA_LABELS[code] ?: OTHER_DATA
    return if (fa) label.first else label.second
}

fun privacyPurposeLabel(code: String, fa: Boolean): String {
    // An unlisted purpose code shows the generic label rather than its raw code.
    val label = PRIVACY_PURPOSE_LABELS[code] ?: OTHER_PURPOSE
    return if (fa) label.first else label.second
}

/** Data-Safety entries → rows; purposes are labelled, de-duplicated and joined (null when none). */
fun collectedRows(collects: List<Listing.Collected>, fa: Boolean): List<CollectedRow> =
    collects.map { collected ->
        val purposes = collected.purposes.map { privacyPurposeLabel(it, fa) }.distinct()
        // Purposes are de-duplicated after labelling, so several unknown codes collapse into a
        // single "Another purpose". With no purposes the field is null rather than an empty
        // string.
        CollectedRow(
            privacyDataLabel(collected.data, fa),
            purposes.takeIf { it.isNotEmpty() }?.joinToString(if (fa) "، " else ", "),
            collected.shared,
        )
    }

/**
 * "Free" is always the first part; ads and in-app purchases always follow in that order.
 */
fun monetisationText(m: Listing.Monetisation, fa: Boolean): String = listOf(
    if (fa) "رایگان" else "Free",
    if (m.containsAds) {
        if (fa) "دارای تبلیغ" else "Contains ads"
    } else {
        if (fa) "بدون تبلیغ" else "No ads"
    },
    if (m.inAppPurchases) {
        if (fa) "خرید درون\u200cبرنامه\u200cای" else "In-app purchases"
    } else {
        if (fa) "بدون خرید درون\u200cبرنامه\u200cای" else "No in-app purchases"
    },
).joinToString(" · ")

fun languageName(code: String, fa: Boolean): String {
    // These two codes bypass `Locale`, so their names are fixed strings in both languages.
    if (code == "fa") return if (fa) "فارسی" else "Persian"
    if (code == "en") return if (fa) "انگلیسی" else "English"
    // Any failure in the locale lookup falls through to the raw code. A display name equal to the
    // code itself, as `Locale` returns for a language it has no name for, is treated as unknown
    // too.
    return runCatching {
        Locale.forLanguageTag(code).getDisplayName(Locale.forLanguageTag(if (fa) "fa" else "en"))
    }.getOrNull()
        ?.takeIf(String::isNotBlank)
        ?.takeUnless { it.equals(code, ignoreCase = true) }
        // Unknown code: shown as-is, isolated left-to-right
        ?: "\u2066$code\u2069"
}

fun languagesText(codes: List<String>, fa: Boolean): String =
    codes.joinToString(if (fa) "، " else ", ") { languageName(it, fa) }

/**
 * Zero codes give "", one gives its name, two are joined with "and". Three or more take a serial
 * comma, e.g. fa, en, de in English → "Persian, English, and German".
 */
fun languagesTagText(codes: List<String>, fa: Boolean): String {
    val labels = codes.map { languageName(it, fa) }
    return when (labels.size) {
        0 -> ""
        1 -> labels[0]
        2 -> labels.joinToString(if (fa) " و " else " and ")
        else -> labels.dropLast(1).joinToString(if (fa) "،\u200F " else ", ") +
            (if (fa) "، و " else ", and ") + labels.last()
    }
}

fun problemKindLabel(kind: ProblemKind, fa: Boolean): String = when (kind) {
    ProblemKind.DOES_NOT_INSTALL -> if (fa) "نصب نمی\u200cشود" else "It does not install"
    ProblemKind.CRASHES ->
        if (fa) "بسته می\u200cشود یا از کار می\u200cافتد" else "It crashes or stops working"
    ProblemKind.MISLEADING_LISTING ->
        if (fa) "اطلاعات این صفحه گمراه\u200cکننده است" else "This page is misleading"
    ProblemKind.SUSPECTED_MALWARE -> if (fa) "احتمال بدافزار" else "It may be malware"
    ProblemKind.INAPPROPRIATE_CONTENT -> if (fa) "محتوای نامناسب" else "Inappropriate content"
    ProblemKind.INTELLECTUAL_PROPERTY ->
        if (fa) "نقض مالکیت معنوی" else "It infringes intellectual property"
    ProblemKind.OTHER -> if (fa) "مشکل دیگر" else "Something else"
}

/**
 * Strings of 16 characters or fewer are returned unchanged. A 64-character SHA-256 hex digest
 * becomes 8 + "…" + 4 = 13 characters.
 */
fun shortDigest(sha256: String): String {
    if (sha256.length <= 16) return sha256
    return sha256.take(8) + "…" + sha256.takeLast(4)
}
