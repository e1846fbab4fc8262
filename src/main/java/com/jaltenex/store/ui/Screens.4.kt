package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.data.CatalogueApp

private fun LazyListScope.homeListContent(
    model: StoreViewModel,
    z: Boolean,
    query: State<String>,
    category: State<String?>,
    categoryChoice: State<String>,
    allApps: State<List<CatalogueApp>>,
    homeState: State<HomeState>,
    modifier: Modifier,
    standInApps: State<List<CatalogueApp>>,
) {
    // Only the unfiltered catalogue gets the featured row and the first-party set.
    val blankQuery = query.value.isBlank() && category.value == null
    // Kept as a set because every row checks membership. When this is empty, no row is marked
    // fallbackUsed.
    val blankCatalogue =
        // Package ids of the first-party apps; empty when a search or a category is active.
        if (blankQuery) allApps.value.filter { it.firstParty }.mapTo(HashSet()) { it.packageId } else emptySet()
    if (blankQuery) {
        // An empty catalogue adds no featured item. The flag is passed as a lambda and read when
        // the row asks for it.
        allApps.value.firstOrNull()?.let { app -> item(key = "featured") { FeaturedRow(app, model) { z } } }
    }
    // Categories and heading show in every state, so filters stay usable while loading or after an
    // error.
    item(key = "categories") { CategoryRow(model, categoryChoice, category) }
    item(key = "heading") {
        Text(
            // Name the list you are looking at: the chosen category's label, or the catalogue heading.
            text = category.value?.let { categoryLabel(it, z) } ?: stringResource(R.string.catalogue_heading),
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp, end = 16.dp)
                .semantics { heading() }
                .testTag("list_heading"),
            style = MaterialTheme.typography.titleMedium,
        )
    }
    when (val state = homeState.value) {
        HomeState.Loading -> item(key = "loading") {
            Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                // No determinate total to report.
                CircularProgressIndicator()
                Text(stringResource(R.string.loading), modifier = Modifier.padding(top = 12.dp))
            }
        }

        // Offline and busy are told apart: each has its own title, body and test tag.
        is HomeState.Error -> item(key = "error") {
            val busy = state.busy
            Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                // Announced politely, as a live region.
                Text(
                    text = stringResource(if (busy) R.string.busy_title else R.string.offline_title),
                    modifier = Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag(if (busy) "home_busy" else "home_offline"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(if (busy) R.string.busy_list_body else R.string.offline_body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The error code is shown only when there is one.
                if (state.code != null) Text(
                    stringResource(R.string.error_code, isolated(state.code)),
                    style = MaterialTheme.typography.bodySmall,
                )

                SecondaryButton(
                    onClick = { model.load() },
                    modifier = Modifier.padding(top = 12.dp).heightIn(min = 48.dp).testTag("retry_home"),
                ) { Text(stringResource(R.string.retry)) }
            }
        }

        is HomeState.Loaded -> {
            // With no apps, the load-more item is never added, even if a cursor is set.
            if (state.apps.isEmpty()) item(key = "empty") {
                // Say so rather than show nothing.
                Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.empty))
                }
            } else {
                // Keyed by package id, so duplicate ids within state.apps would break the list.
                items(state.apps, key = { it.packageId }) { app ->
                    AppRow(app, model, fallbackUsed = app.packageId in blankCatalogue)
                }
                // Load-more appears only while a cursor is present. It calls load(true), whereas
                // retry calls load() with no argument.
                if (state.cursor != null) item(key = "more") {
                    // The rows on screen stay; a failed append only adds a line above the button.
                    if (state.appendFailed) Text(
                        stringResource(R.string.load_more_failed),
                        modifier = Modifier.padding(horizontal = 16.dp).testTag("load_more_failed"),
                        color = MaterialTheme.colorScheme.error,
                    )

                    // 48dp tall and the whole width, so it is an easy touch target.
                    LinkButton(
                        onClick = { model.load(true) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.load_more)) }
                }
            }
        }
    }

    // Stand-in rows come after the catalogue, under their note.
    val standInList = standInApps.value
    val standInLabelText = model.standInLabel(z)
    if (standInList.isNotEmpty() && standInLabelText != null) {
        item(key = "standin_note") {
            StandInNote(
                standInLabelText,
                Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp).testTag("standin_note"),
            )
        }
        // The "standin:" prefix keeps these keys apart from catalogue rows keyed by the bare
        // package id. Lazy lists reject a key used twice, so the same app can appear in both
        // sections.
        items(standInList, key = { "standin:${it.packageId}" }) { app ->
            StandInAppRow(app, model, fallbackUsed = app.packageId in blankCatalogue)
        }
    }
}
