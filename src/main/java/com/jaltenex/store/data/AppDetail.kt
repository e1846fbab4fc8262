package com.jaltenex.store.data

/** One app's detail: the catalogue entry plus its permissions, SDK levels and listing. */
data class AppDetail(
    val app: CatalogueApp,
    /** Android permission names; null when unknown. */
    val permissions: List<String>?,
    val minSdk: Int?,
    val targetSdk: Int?,
    /** Null when the app has no listing. */
    val listing: Listing?,
    val verifiedPublisher: Boolean = false,
    val featured: Boolean = false,
)
