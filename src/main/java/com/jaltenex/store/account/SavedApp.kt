package com.jaltenex.store.account

import com.jaltenex.store.data.CatalogueApp
import java.time.Instant

/** Something the signed-in user has saved. */
data class SavedApp(
    val packageId: String,
    val savedAt: Instant,
    // Null when the app is not available.
    val app: CatalogueApp?,
) {
    val available: Boolean get() = app != null
}
