package com.jaltenex.store.data

/** An installed app that has a newer build in the catalogue. */
data class AvailableUpdate(
    val app: CatalogueApp,
    val installedVersion: Long,
)
