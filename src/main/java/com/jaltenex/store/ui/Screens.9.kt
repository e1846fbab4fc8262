package com.jaltenex.store.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.CatalogueApp

// Hub row for one app: its tile, title, meta line, badges and install button.
@Composable
fun HubAppRow(app: CatalogueApp, open: () -> Unit, install: () -> Unit, firstParty: Boolean = app.firstParty) {
    val fa = isFa()
    val title = displayTitle(app)
    // Test tags carry the packageId so each row's nodes stay unique in a list.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("app_${app.packageId}")
            .clickable(onClick = open)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppTile(app, 56)
        Spacer(Modifier.width(12.dp))
        // Weight gives the text column all width left after the tile and button, keeping the
        // button pinned to the end.
        Column(
            Modifier.weight(1f),
            Arrangement.spacedBy(2.dp),
            Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            app.summary?.let { Text(it, Modifier.testTag("row_desc_${app.packageId}"), style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1) }
            // listOfNotNull drops a missing category or size, so the joined line never shows an
            // empty segment or doubled separator.
            val meta = listOfNotNull(
                app.category?.let { categoryLabel(it, fa) },
                app.sizeBytes?.let { sizeText(it) },
                isolated(versionDigits(app.versionName, fa))
            ).joinToString(" · ")
            Text(
                meta,
                Modifier.testTag("row_meta_${app.packageId}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            app.scannedAt?.let {
                TonePill(
                    scannedText(app.versionName, it),
                    Tone.GRAY,
                    Modifier
                        .padding(top = 2.dp)
                        .testTag("scanned_${app.packageId}")
                )
            }
            // Defaults to the app's own flag, but a caller can override it.
            if (firstParty) {
                TonePill(
                    stringResource(R.string.first_party_badge),
                    Tone.BRAND,
                    Modifier
                        .padding(top = 2.dp)
                        .testTag("first_party_${app.packageId}")
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // stringResource is composable and the semantics block is not, so the label is resolved
        // here and captured by the lambda below.
        val installLabel = stringResource(R.string.install_named, title)
        // The 48dp minimum height keeps the touch target at the accessibility minimum even though
        // the label is small.
        SecondaryButton(
            onClick = install,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("row_install_${app.packageId}")
                .semantics {
                    // Screen readers get the app-specific label, which tells apart the many
                    // identical install buttons in a list, instead of the bare button text.
                    contentDescription = installLabel
                }
        ) { Text(stringResource(R.string.action_install)) }
    }
}
