package com.jaltenex.store.data

/** Release builds have no catalogue stand-in. */
val activeCatalogueStandIn: CatalogueStandIn? get() = null
