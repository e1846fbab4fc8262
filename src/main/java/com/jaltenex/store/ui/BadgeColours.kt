package com.jaltenex.store.ui

/** Background, border and text colours of a badge. */
data class BadgeColours(val bg: Long, val border: Long, val text: Long)
