package com.jaltenex.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.data.CatalogueApp

/** App detail: a header with a back link, then the app's body. System back closes it too. */
@Composable
private fun DetailScreen(model: StoreViewModel, app: CatalogueApp, onAction: () -> Unit) {
    // While this screen is composed, system back is routed to the same close as the back link
    // instead of leaving the activity.
    BackHandler { model.close() }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.detail_title)) {
            // The 48dp minimum keeps the link a usable touch target, and the "back" tag lets UI
            // tests find it.
            LinkButton(
                { model.close() },
                Modifier.heightIn(min = 48.dp).testTag("back"),
            ) {
                Text(stringResource(R.string.back))
            }
        }
        // Keyed by package so the body's state resets when another app is shown.
        key(app.packageId) {
            DetailBody(model, app, onAction)
        }
    }
}

/** Screen header: brand and optional side content, then the title. */
@Composable
fun Header(title: String, side: (@Composable () -> Unit)? = null) {
    // Header emits the Row and the title as siblings, so the caller's layout stacks them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleSmall,
        )
        // With no side content, only the brand shows, at the start.
        side?.invoke()
    }
    Text(title, style = MaterialTheme.typography.titleLarge)
}
