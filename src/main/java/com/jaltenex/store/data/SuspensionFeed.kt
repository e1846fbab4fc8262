package com.jaltenex.store.data

/** The whole feed as fetched; complete is false if paging stopped before reaching the last page. */
data class SuspensionFeed(val items: List<Suspension>, val complete: Boolean)
