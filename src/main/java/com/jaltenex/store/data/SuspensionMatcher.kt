package com.jaltenex.store.data

/** Fetches the full feed and matches it to installed packages. */
object SuspensionMatcher {

    /** Page cap; bails out with complete=false rather than run forever. */
    const val MAX_PAGES = 50

    fun fetchAll(source: SuspensionSource): SuspensionFeed {
        val acc = ArrayList<Suspension>()
        val seen = LinkedHashSet<String>()
        var cursor: String? = null
        repeat(MAX_PAGES) {
            val page = source.page(cursor)
            acc += page.items
            val next = page.nextCursor ?: return SuspensionFeed(acc, complete = true)
            // A cursor seen before means paging would loop, so stop and mark the feed incomplete.
            if (!seen.add(next)) return SuspensionFeed(acc, complete = false)
            cursor = next
        }
        // Reached only when all MAX_PAGES pages returned a next cursor.
        return SuspensionFeed(acc, complete = false)
    }

    // A suspension counts only against the same package at the same versionCode; a different
    // version is never flagged.
    fun match(feed: SuspensionFeed, installed: Map<String, Long>): List<InstalledSuspension> =
        feed.items.mapNotNull { susp ->
            installed[susp.packageId]
                ?.takeIf { it == susp.versionCode }
                ?.let { InstalledSuspension(susp.packageId, it, susp) }
        }.sortedBy { it.packageId }
}
