/*
 * Callback that passes a possibly null category string to vm.pickCategory.
 */
package com.jaltenex.store.ui

internal class HubPickCategory(private val vm: StoreViewModel) : (String?) -> Unit {
    override fun invoke(catalogCategory: String?) = vm.pickCategory(catalogCategory)
}
