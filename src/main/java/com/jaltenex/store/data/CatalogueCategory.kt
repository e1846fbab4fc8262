package com.jaltenex.store.data

/** A catalogue category: its name and how many apps carry it. */
data class CatalogueCategory(
    val category: String,
    val appCount: Long,
)
