/*
 * Holds the saved-apps list's states: not yet loaded, loading, ready with items, or failed.
 */
package com.jaltenex.store.account

sealed interface SavedUi {
    data object NotLoaded : SavedUi
    data object Loading : SavedUi
    data class Ready(val items: List<SavedApp>) : SavedUi
    data class Failed(val problem: AccountProblem) : SavedUi
}
