/*
 * Turns an item-level key function into an index-based one by passing it items[index].
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

private class HubItemsKeyAlt(
    private val key: (Any?) -> Any?,
    private val items: List<CatalogueApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
