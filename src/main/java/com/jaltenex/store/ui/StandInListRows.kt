package com.jaltenex.store.ui

/**
 * The stand-in search list for a query and category, given the packages already shown.
 */
internal suspend fun StoreViewModel.standInListRows(q: String, cat: String, shown: HashSet<String>) = hub.listings.standInRows(q, cat, shown)
