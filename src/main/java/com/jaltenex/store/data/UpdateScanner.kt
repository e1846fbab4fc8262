package com.jaltenex.store.data

/**
 * Walks the paged catalogue to find which installed apps have a newer version. Everything
 * here is a pure function over injected reads, with catalogue pages supplied by the [page]
 * callback.
 */
object UpdateScanner {
    /** Upper bound on the pages read in one scan. */
    const val MAX_PAGES = 20

    /**
     * Pages [page] from the start until the catalogue ends, a cursor repeats, or
     * [MAX_PAGES] pages have been read.
     *
     * [UpdateScan.complete] means the walk ran to the end of the catalogue without being
     * cut off by a repeated cursor or the bound.
     *
     * @param tracked installed packages mapped to the version to compare against.
     * @param page fetches one catalogue page for a cursor (null for the first page).
     */
    fun scan(tracked: Map<String, Long>, page: (cursor: String?) -> CataloguePage): UpdateScan {
        // With nothing tracked no page is fetched, and there is nothing left to miss.
        if (tracked.isEmpty()) return UpdateScan(emptyList(), complete = true)
        // A package is judged once, at its first listing; later duplicates are ignored.
        val remaining = tracked.keys.toMutableSet()
        val updates = mutableListOf<AvailableUpdate>()
        val seenCursors = HashSet<String>()
        var cursor: String? = null
        repeat(MAX_PAGES) {
            val next = page(cursor)
            next.items.forEach { app ->
                if (remaining.remove(app.packageId)) {
                    val installed = tracked.getValue(app.packageId)
                    // A missing published version counts as 0, so it never beats an installed
                    // version of 0 or more.
                    if ((app.versionCode ?: 0L) > installed) updates += AvailableUpdate(app, installed)
                }
            }
            cursor = next.nextCursor ?: return UpdateScan(updates, complete = true)
            // A repeated cursor would loop forever. The first page's null cursor is never in the
            // set.
            if (!seenCursors.add(cursor)) return UpdateScan(updates, complete = false)
        }
        // All 20 pages were read and the last one still had a next cursor.
        return UpdateScan(updates, complete = false)
    }

    /**
     * The tracked set fed to [scan]. Packages in [hidden] are dropped; each remaining one is
     * compared against the higher of its installed version and the version [visible] reports.
     *
     * When [visible] returns no version code for a package, [lookupIsReliable] decides: if
     * true, the package is left out; otherwise it is tracked at its installed version.
     */
    fun tracked(
        installedByHub: Map<String, Long>,
        hidden: Set<String>,
        lookupIsReliable: Boolean,
        visible: (packageId: String) -> Long?,
    ): Map<String, Long> = installedByHub
        .filterKeys { it !in hidden }
        .mapNotNull { (packageId, installed) ->
            val visibleVersion = visible(packageId)
            // Installed 5 and visible 7 track at 7, so only versions above 7 count. When no
            // version is visible and the lookup is unreliable, the package is tracked at its
            // installed version.
            if (visibleVersion == null && lookupIsReliable) null else packageId to maxOf(installed, visibleVersion ?: 0L)
        }.toMap()

    /**
     * Updates worth a notification now: the newest published version is newer than the one
     * the user was last notified about for that package, so an update already notified is
     * not announced again on the next scan.
     */
    fun newlyAvailable(updates: List<AvailableUpdate>, notified: Map<String, Long>): List<AvailableUpdate> =
        updates.filter { (it.app.versionCode ?: 0L) > (notified[it.app.packageId] ?: 0L) }
}
