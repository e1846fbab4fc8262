/*
 * Value holder pairing an amount kept as text with a kb flag.
 */
package com.jaltenex.store.ui

data class SizeAmount(val kb: Boolean, val amount: String)
