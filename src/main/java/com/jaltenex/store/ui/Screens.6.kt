package com.jaltenex.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.SuspendedApp

/**
 * Renders one of three update states under a fixed header. suspended and onSuspendedClick default
 * to empty and a no-op, so callers without suspended apps can leave them out.
 */
@Composable
fun UpdatesContent(
    state: UpdatesState,
    notifyEnabled: Boolean,
    askNotify: () -> Unit,
    retry: () -> Unit,
    open: (CatalogueApp) -> Unit,
    hide: (String) -> Unit,
    suspended: List<SuspendedApp> = emptyList(),
    onSuspendedClick: (SuspendedApp) -> Unit = {},
) {
    Column(Modifier.fillMaxSize()) {
        // Kept outside the when, so the title stays in place while the state changes.
        Header(stringResource(R.string.tab_updates))

        // Shown in every state: the suspended rows and, while
        // notifications are off, the offer to enable them.
        @Composable
        fun SuspendedSection() {
            SuspendedRows(suspended, onSuspendedClick)
            if (!notifyEnabled) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(16.dp)
                        .testTag("notify_offer"),
                ) {
                    Text(
                        stringResource(R.string.notify_offer_body),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The 48dp minimum height keeps the tap target at the usual accessible size.
                    // The retry and hide buttons use the same floor.
                    LinkButton(
                        onClick = askNotify,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("notify_allow"),
                    ) { Text(stringResource(R.string.notify_allow)) }
                }
            }
        }
        when (state) {
            UpdatesState.Checking -> Centered {
                SuspendedSection()
                CircularProgressIndicator()
                Text(
                    stringResource(R.string.updates_checking),
                    // Announced politely by screen readers.
                    Modifier
                        .padding(top = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            is UpdatesState.Error -> Centered {
                SuspendedSection()
                Text(
                    stringResource(
                        if (state.busy) {
                            R.string.busy_title
                        } else {
                            R.string.offline_title
                        },
                    ),
                    Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag("updates_error"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(
                        if (state.busy) {
                            R.string.busy_list_body
                        } else {
                            R.string.offline_body
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The error's code, when present, is shown to the user.
                state.code?.let {
                    Text(
                        stringResource(R.string.error_code, isolated(it)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                SecondaryButton(
                    retry,
                    Modifier.padding(top = 12.dp).heightIn(min = 48.dp).testTag("retry_updates"),
                ) { Text(stringResource(R.string.retry_action)) }
            }
            is UpdatesState.Ready -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                // Inside the scrolling column, the suspended section scrolls away with the list.
                SuspendedSection()
                // When the comparison last ran.
                @Composable
                fun CheckedAt() {
                    // A null checkedAt shows no line at all.
                    state.checkedAt?.let {
                        Text(
                            stringResource(
                                R.string.updates_last_check,
                                checkedAtText(it),
                            ),
                            Modifier.padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // An empty, complete list means nothing needs updating. An empty list that is not
                // complete uses the partial text as its title instead.
                if (state.updates.isEmpty()) {
                    Text(
                        stringResource(
                            if (state.complete) {
                                R.string.updates_none
                            } else {
                                R.string.updates_partial
                            },
                        ),
                        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp).testTag(
                            if (state.complete) "updates_empty" else "updates_partial",
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Here the last-check time sits under the title. In the non-empty branch it
                    // comes first, after an 8dp gap.
                    CheckedAt()
                } else {
                    Spacer(Modifier.height(8.dp))
                    CheckedAt()
                    // A non-empty list can still be incomplete, so the partial notice is added
                    // above the rows.
                    if (!state.complete) {
                        Text(
                            stringResource(R.string.updates_partial),
                            Modifier.padding(16.dp).testTag("updates_partial"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        stringResource(R.string.updates_source),
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Each update emits its row and then its own hide button. The test tag
                    // includes the package id, so tags stay distinct only while the package ids in
                    // the list are distinct.
                    for (update in state.updates) {
                        UpdateRow(update) { open(update.app) }
                        // Per-update hide button, described with the app's name.
                        val hideName = stringResource(
                            R.string.update_hide_named,
                            isolated(displayTitle(update.app)),
                        )
                        // The visible label is the same on every row, so the content description
                        // gives each hide button its app's name for screen readers.
                        LinkButton(
                            onClick = { hide(update.app.packageId) },
                            modifier = Modifier
                                .padding(horizontal = 8.dp)
                                .heightIn(min = 48.dp)
                                .testTag("hide_${update.app.packageId}")
                                .semantics { contentDescription = hideName },
                        ) { Text(stringResource(R.string.update_hide)) }
                    }
                }
            }
        }
    }
}
