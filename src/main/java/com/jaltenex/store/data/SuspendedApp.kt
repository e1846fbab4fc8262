package com.jaltenex.store.data

/**
 * An installed app matched by a Suspension, with its display copy and, where known, its
 * title and version name.
 */
data class SuspendedApp(
    val match: InstalledSuspension,
    val copy: SuspensionCopy,
    val title: String? = null,
    val versionName: String? = null,
) {
    /**
     * This is read from match, so it always agrees with the package part of key.
     */
    val packageId: String get() = match.packageId

    /** Identifies the package, installed version and suspension time together. */
    val key: String get() = "${match.packageId}|${match.installedVersion}|${match.suspension.suspendedAt.epochSecond}"
}
