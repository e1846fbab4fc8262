/*
 * Callback object that calls open on the captured view model for one fixed app.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

private class HubOpenAppAlt(
    private val vm: StoreViewModel,
    private val app: CatalogueApp,
) : () -> Unit {
    override fun invoke() = vm.open(app)
}
