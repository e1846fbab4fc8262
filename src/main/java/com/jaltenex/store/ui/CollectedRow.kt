package com.jaltenex.store.ui

/** One kind of collected data, with its purposes and whether it is shared. */
data class CollectedRow(
    val label: String,
    val purposes: String?,
    val shared: Boolean,
)
