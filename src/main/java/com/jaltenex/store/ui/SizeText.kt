package com.jaltenex.store.ui

import java.util.Locale
import kotlin.math.max

/**
 * Breaks an install's size into a number and a unit. Below a megabyte it is whole kilobytes, rounded up, so 1023 bytes reports "1" KB rather than 0; from
 * a megabyte up it is megabytes with one decimal place. A negative input is clamped to zero.
 */
fun sizeAmount(bytes: Long): SizeAmount {
    if (bytes < 1_048_576L) {
        // Rounds up, so a partial kilobyte counts as a whole one: 1025 bytes gives (1025 + 1023) /
        // 1024 = 2.
        val kb = (max(0L, bytes) + 1023L) / 1024L
        return SizeAmount(kb = true, amount = kb.toString())
    }
    val mb = bytes / 1_048_576.0
    // Locale.ROOT always uses a dot: 1572864 bytes gives "1.5".
    return SizeAmount(kb = false, amount = String.format(Locale.ROOT, "%.1f", mb))
}
