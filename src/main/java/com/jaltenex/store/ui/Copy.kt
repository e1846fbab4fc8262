/*
 * Holds user-facing text for signing, permissions, check results and human review, with each entry
 * chosen once at construction between Persian and English by the fa flag. Plain entries are fixed
 * strings. Entries that need data are lambdas taking text the caller has already formatted, so
 * numbers and dates are formatted before they get here. The two languages are not word-for-word,
 * and one English entry changes with a count where the Persian does not.
 */
package com.jaltenex.store.ui

internal class Copy(fa: Boolean) {
    // Provenance:
    val signing = if (fa) "امضای برنامه" else "App signature"

    val signingOk = if (fa) "امضا تأیید شد" else "signature verified"

    val signingNone = if (fa) "ثبت نشده" else "not recorded"

    val signingNoneFact =
        if (fa) {
            "امضاکننده تأییدشده‌ای برای این نسخه ثبت نشده است."
        } else {
            "No verified signer is recorded for this version."
        }

    /**
     * Takes the certificate digest already in display form; the lambda adds only the label and
     * does no hashing or shortening.
     */
    val signingCert: (String) -> String = { shown ->
        if (fa) "گواهی SHA-256: $shown" else "Certificate SHA-256: $shown"
    }

    val signingLimit =
        if (fa) {
            "امضا نشان می‌دهد این فایل با همین کلید امضا شده و تغییر نکرده است؛ هویت ناشر یا امن بودن برنامه را نشان نمی‌دهد."
        } else {
            "A signature shows this key signed these unchanged bytes. It does not show who the publisher is or that the app is safe."
        }

    val sensitive = if (fa) "دسترسی‌های حساس" else "Sensitive access"

    val sensitiveNone = if (fa) "در فهرست مجوزها اعلام نشده" else "none declared in the permission list"

    val sensitiveUnknown = if (fa) "در دسترس نیست" else "not available"

    /**
     * Kept apart from sensitiveNone so that an unavailable list never reads as a list with nothing
     * in it.
     */
    val sensitiveUnknownFact =
        if (fa) {
            "فهرست مجوزهای این نسخه در دسترس نیست. این به معنای نداشتن مجوز نیست."
        } else {
            "The permission list for this version is not available. This does not mean the app requests none."
        }

    val sensitiveLimit =
        if (fa) {
            "این فهرست از مانیفست همین نسخه خوانده شده و نشان نمی‌دهد برنامه هنگام اجرا با این دسترسی‌ها چه می‌کند."
        } else {
            "This list comes from this version's manifest and does not show what the app does with the access while running."
        }

    // Check result:
    val noDetection =
        if (fa) {
            "بدافزار شناخته‌شده‌ای در این نسخه آزمایش‌شده شناسایی نشد"
        } else {
            "no known malware detected in this tested version"
        }

    val passed = if (fa) "انجام شد" else "completed"

    /**
     * Persian places the verdict before its word for findings and English places it after a label,
     * so the verdict text goes in unchanged either way.
     */
    val withFindings: (String) -> String = { verdict ->
        if (fa) "$verdict یافته" else "findings: $verdict"
    }

    val failed = if (fa) "ناموفق" else "failed"

    val error = if (fa) "خطا در اجرا" else "did not finish"

    val notRun = if (fa) "نتیجه‌ای ثبت نشده" else "no result recorded"

    val version: (String) -> String = { shown ->
        if (fa) "فقط نسخه $shown" else "Version $shown only"
    }

    /**
     * Takes a date or time the caller has already formatted.
     */
    val on: (String) -> String = { shown ->
        if (fa) "بررسی در $shown" else "Checked on $shown"
    }

    val tool: (String, String) -> String = { name, ver ->
        // Isolate marks keep the tool name and version in their own text direction.
        val mark = "\u2068$name $ver\u2069"

        if (fa) "ابزار $mark" else "Tool $mark"
    }

    val noCoverage = if (fa) "این بررسی اعلام نکرده چه چیزی را پوشش نداده است." else "This check does not say what it left out."

    val gap: (String) -> String = { limit ->
        if (fa) "پوشش داده نشده: $limit" else "Not covered: $limit"
    }

    // Human review:
    val review = if (fa) "بررسی انسانی" else "Human review"

    /**
     * count is the number already formatted for display, while reviewers is the raw value used
     * only for English grammar; count "2" with reviewers 2 gives "Approved by 2 reviewers on"
     * followed by the date. The Persian branch ignores reviewers.
     */
    val approved: (String, Long, String) -> String = { count, reviewers, date ->
        if (fa) {
            "تأیید $count بازبین در $date"
        } else {
            // Only exactly 1 is singular, so 0 and every other value read as plural.
            val word = if (reviewers == 1L) "reviewer" else "reviewers"

            "Approved by $count $word on $date"
        }
    }

    val reviewLimit =
        if (fa) {
            "بررسی انسانی فقط همین نسخه را پوشش می‌دهد و همه رفتارهای برنامه را آزمون نمی‌کند."
        } else {
            "A review covers this version only and cannot test every behaviour."
        }

    val noReview =
        if (fa) {
            "تأیید انسانی برای این نسخه ثبت نشده است."
        } else {
            "No human approval is recorded for this version."
        }

    /**
     * Same wording as signingNone, but kept as its own entry.
     */
    val noReviewLabel = if (fa) "ثبت نشده" else "not recorded"

    val tested: (String) -> String = { date ->
        if (fa) "آزمون در $date" else "Tested on $date"
    }

    val devices = if (fa) "دستگاه‌ها" else "Devices"

    val networks = if (fa) "شبکه‌ها" else "Networks"

    val passedQuality = if (fa) "قبول" else "passed"

    val limited = if (fa) "قبول با محدودیت" else "passed with limits"
}
