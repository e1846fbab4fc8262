/*
 * One fetched page; a null nextCursor means no further pages.
 */
package com.jaltenex.store.data

data class SuspensionPage(val items: List<Suspension>, val nextCursor: String?)
