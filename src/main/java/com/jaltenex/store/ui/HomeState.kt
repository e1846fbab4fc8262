/*
 * Models the home catalogue screen as loading, an error with an optional code and busy flag, or
 * loaded apps with a cursor.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp

/** Home catalogue state. */
sealed interface HomeState {
    data object Loading : HomeState
    data class Error(val code: String?, val busy: Boolean = false) : HomeState
    data class Loaded(
        val apps: List<CatalogueApp>,
        val cursor: String?,
        val appendFailed: Boolean = false,
    ) : HomeState
}
