/*
 * Loads and saves one state string; save reports success as a Boolean.
 */
package com.jaltenex.store.core

interface KeyStateStore {
    fun load(): String?
    fun save(state: String): Boolean
}
