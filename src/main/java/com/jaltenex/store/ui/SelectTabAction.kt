/*
 * Callback that passes the chosen tab to the view model's selectTab.
 */
package com.jaltenex.store.ui

private class SelectTabAction(private val vm: StoreViewModel) : (Tab) -> Unit {
    override fun invoke(tab: Tab) = vm.selectTab(tab)
}
