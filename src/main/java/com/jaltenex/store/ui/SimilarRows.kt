package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

/**
 * The Similar list for an app's detail page.
 */
internal suspend fun StoreViewModel.similarRows(a: CatalogueApp) = hub.listings.similar(a.packageId)
