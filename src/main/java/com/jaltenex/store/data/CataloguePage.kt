package com.jaltenex.store.data

/**
 * nextCursor is null whether next_cursor was absent or JSON null.
 */
data class CataloguePage(
    val items: List<CatalogueApp>,
    /**
     * Cursor for the next page, if the server sent one.
     */
    val nextCursor: String?,
)
