package com.jaltenex.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltenex.store.account.AccountUi
import com.jaltenex.store.account.SavedApp
import com.jaltenex.store.data.CatalogueApp

/** Draws the saved app at [index] of [items] in the signed-in list. */
@Composable
internal fun LazyItemScope.SavedAppItem(
    items: List<SavedApp>,
    index: Int,
    ui: AccountUi,
    open: (CatalogueApp) -> Unit,
    onRemoveClick: (String) -> Unit,
) {
    val app = items[index]
    // The row shows as changing while its package id is in the changing set.
    SavedRow(app, ui.changing.contains(app.packageId), open, onRemoveClick)
}
