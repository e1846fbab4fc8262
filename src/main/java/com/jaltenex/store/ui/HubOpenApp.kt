/*
 * Callback object that calls open on the captured view model for one fixed app.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

internal class HubOpenApp(
    private val vm: StoreViewModel,
    private val app: CatalogueApp,
) : () -> Unit {
    override fun invoke() = vm.open(app)
}
