/*
 * Callback object that calls openAndInstall on the captured view model for one fixed app.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

internal class HubInstallApp(
    private val vm: StoreViewModel,
    private val app: CatalogueApp,
) : () -> Unit {
    override fun invoke() = vm.openAndInstall(app)
}
