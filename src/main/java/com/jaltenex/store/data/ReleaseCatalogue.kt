package com.jaltenex.store.data

/** Release builds have no catalogue stand-in. */
fun getActiveCatalogueStandIn(): CatalogueStandIn? = null
