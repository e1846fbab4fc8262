package com.jaltenex.store.data

/** The outcome of one pass over the public catalogue. */
data class UpdateScan(val updates: List<AvailableUpdate>, val complete: Boolean)
