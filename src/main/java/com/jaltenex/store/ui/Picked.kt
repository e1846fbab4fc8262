/*
 * Pairs picked text with a flag, compared by value.
 */
package com.jaltenex.store.ui

data class Picked(
    val text: String,
    val fa: Boolean,
)
