package com.jaltenex.store.data

/**
 * A [Suspension] matched to an installed package; [installedVersion] is
 * the version of that package currently installed.
 */
data class InstalledSuspension(
    val packageId: String,
    val installedVersion: Long,
    val suspension: Suspension,
)
