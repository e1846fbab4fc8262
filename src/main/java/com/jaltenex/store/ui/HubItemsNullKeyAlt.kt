/*
 * Function object that ignores its argument and always returns null.
 */
package com.jaltenex.store.ui

private object HubItemsNullKeyAlt : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
