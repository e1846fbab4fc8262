/*
 * Function object that ignores its argument and always returns null.
 */
package com.jaltenex.store.ui

private object HubItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
