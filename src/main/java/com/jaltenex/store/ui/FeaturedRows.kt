package com.jaltenex.store.ui

/**
 * The Featured carousel's rows.
 */
internal suspend fun StoreViewModel.featuredRows() = hub.listings.featured()
