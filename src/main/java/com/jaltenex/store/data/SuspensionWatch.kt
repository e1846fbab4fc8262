package com.jaltenex.store.data

/**
 * Pure glue between the suspension feed and what is installed.
 *
 * [installedVersions] takes the currently visible version of each package the hub recorded.
 * A package that no longer resolves is dropped when the lookup is reliable; when it is not,
 * the recorded version is kept unless the package is in the removed set.
 */
object SuspensionWatch {
    fun installedVersions(
        installedByHub: Map<String, Long>,
        removed: Set<String>,
        lookupIsReliable: Boolean,
        visible: (pkg: String) -> Long?,
    ): Map<String, Long> = installedByHub.mapNotNull { (pkg, recorded) ->
        val current = visible(pkg)
        // A visible version always wins, even over the removed set. Only packages that no longer
        // resolve reach the later branches.
        when {
            current != null -> pkg to current
            lookupIsReliable -> null
            pkg in removed -> null
            else -> pkg to recorded // lookup flaky: keep the last sighting
        }
    }.toMap()

    /**
     * A match whose reason has no copy is dropped. If copy repeats a reason, associateBy keeps the
     * last entry.
     */
    fun warnings(matches: List<InstalledSuspension>, copy: List<SuspensionCopy>): List<SuspendedApp> {
        val byReason = copy.associateBy { it.reason }
        return matches.mapNotNull { m -> byReason[m.suspension.reason]?.let { SuspendedApp(m, it) } }
    }

    /** The warning to show now: the first one whose key is not yet in seen. */
    fun firstUnseen(warnings: List<SuspendedApp>, seen: Set<String>): SuspendedApp? =
        warnings.firstOrNull { it.key !in seen }
}
