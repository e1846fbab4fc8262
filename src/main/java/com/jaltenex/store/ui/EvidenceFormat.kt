/*
 * Carries the language flag and caller-supplied date and time formatters, and renders counts and
 * list separators to match that language.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.core.localDigits
import java.time.Instant
import java.time.LocalDate

class EvidenceFormat(
    val fa: Boolean,
    val instant: (Instant) -> String,
    val date: (LocalDate) -> String
) {
    fun n(v: Long): String {
        return v.toString().localDigits(fa)
    }

    val sep: String
        get() = if (fa) "\u060c " else ", "
}
