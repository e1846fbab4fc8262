package com.jaltenex.store.data

import java.time.Instant

/** One app version (package and version code) that has been suspended, with when and why. */
data class Suspension(
    val packageId: String,
    val versionCode: Long,
    val suspendedAt: Instant,
    val reason: SuspensionReason,
)
