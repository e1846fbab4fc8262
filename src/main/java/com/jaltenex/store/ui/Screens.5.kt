package com.jaltenex.store.ui

import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.CatalogueCategory
import java.time.Instant
import java.util.Date

@Composable
private fun LazyItemScope.featuredAppItem(
    app: CatalogueApp,
    model: StoreViewModel,
    fa: Boolean,
) {
    // The chip shows only when a label exists and isStandIn holds for this package; otherwise null
    // hides it.
    val relay = model.standInLabel(fa)
    FeaturedCard(
        app = app,
        relayChip = if (relay != null && model.isStandIn(app.packageId)) relay else null,
        onClick = { model.open(app) },
        onInstall = { model.openAndInstall(app) },
    )
}

@Composable
private fun LazyItemScope.categoryPillsItem(
    model: StoreViewModel,
    categories: State<List<CatalogueCategory>>,
    selected: State<String>,
) {
    CategoryPills(
        categories = categories.value,
        selected = selected.value,
        onSelect = model::setCategory,
    )
}

/** Formats [at] for display, using the Persian calendar when the UI is in Farsi. */
@Composable
fun checkedAtText(at: Instant): String {
    val fa = isFa()
    // Keyed on both the instant and the language, so the formatter is rebuilt only when either
    // changes, not on every recomposition.
    return remember(at, fa) {
        if (fa) {
            // The Persian calendar is requested explicitly through the locale keyword.
            SimpleDateFormat(
                "yyyy/MM/dd HH:mm",
                ULocale("fa_IR@calendar=persian"),
            ).format(Date.from(at))
        } else {
            // The English locale keeps the Gregorian calendar and Latin digits whatever the device
            // locale is.
            SimpleDateFormat("yyyy-MM-dd HH:mm", ULocale.ENGLISH).format(Date.from(at))
        }
    }
}
