package com.jaltenex.store.ui

/** The default content type of a list item: none. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
