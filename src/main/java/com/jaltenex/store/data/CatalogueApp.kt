package com.jaltenex.store.data

import java.time.Instant

/** One app in the catalogue. */
data class CatalogueApp(
    val packageId: String,
    val title: String,
    val titleFa: String?,
    val summary: String?,
    val publisherName: String?,
    val category: String?,
    val versionName: String,
    val versionCode: Long?,
    val sizeBytes: Long?,
    /** SHA-256 of the icon image; null when there is none. */
    val iconSha256: String? = null,
    /** Server scan time of the build. */
    val scannedAt: Instant? = null,
    val firstParty: Boolean = false,
)
