package com.jaltenex.store.data

/**
 * A [CatalogueSource] standing in for part of the catalogue; [owns] tells
 * whether a package belongs to it.
 */
interface CatalogueStandIn : CatalogueSource {
    fun label(fa: Boolean): String
    /**
     * True for each packageId this source answers for.
     */
    fun owns(packageId: String): Boolean
}
