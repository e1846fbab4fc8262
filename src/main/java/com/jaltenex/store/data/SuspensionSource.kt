package com.jaltenex.store.data

/** How suspensions are fetched. */
interface SuspensionSource {
    /**
     * A null cursor asks for the first page.
     */
    fun page(cursor: String?): SuspensionPage
    fun reasons(): List<SuspensionCopy>
}
