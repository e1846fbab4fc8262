/*
 * Turns an item-level contentType function into an index-based one by passing it items[index].
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

private class HubItemsContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<CatalogueApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
