/*
 * No-argument callback that calls closeWarning on the captured view model.
 */
package com.jaltenex.store.ui

private class StoreCloseWarning(private val vm: StoreViewModel) : () -> Unit {
    override fun invoke() = vm.closeWarning()
}
