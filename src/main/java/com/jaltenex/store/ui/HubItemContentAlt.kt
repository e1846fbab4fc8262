/*
 * Builds one lazy-list row for the app at the given index and hands HubAppRow stable open and
 * install callbacks plus a first-party flag.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jaltenex.store.data.CatalogueApp

@Composable
private fun LazyItemScope.HubItemContentAlt(
    index: Int,
    items: List<CatalogueApp>,
    vm: StoreViewModel,
    featuredFirstParty: Set<String>,
) {
    // The index must be within items, or the lookup throws.
    val app = items[index]
    // Keyed on app and vm, so recomposition reuses the same lambdas until either changes.
    val open = remember(app, vm) { { vm.open(app) } }
    val install = remember(app, vm) { { vm.openAndInstall(app) } }
    // True when the app itself is marked first party or its packageId is in the featured set.
    val firstParty = app.firstParty || app.packageId in featuredFirstParty
    HubAppRow(app, open, install, firstParty)
}
