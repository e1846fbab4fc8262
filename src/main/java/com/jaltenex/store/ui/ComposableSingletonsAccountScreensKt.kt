/*
 * Holds fixed composable lambdas for the account and saved-app screens: button labels, lazy-list
 * rows and dialog title and body slots. Each is a val on an object, so callers get the same lambda
 * instance on every recomposition. The receiver type shows where each one fits: RowScope for
 * button content, LazyItemScope for list items, ColumnScope for column content, and no receiver
 * for plain slots. None takes parameters or holds state, and all text is looked up from string
 * resources during composition, so it follows the current configuration.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.account.AccountNotice

/** Stateless composable lambdas shared by the account screens. */
internal object ComposableSingletonsAccountScreensKt {

    // Progress spinner with a label that is announced politely by accessibility services.
    internal val workingContent: @Composable ColumnScope.() -> Unit = {
        CircularProgressIndicator()
        Text(
            stringResource(R.string.account_working),
            modifier = Modifier
                .padding(top = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite }
        )
    }

    /**
     * The RowScope receiver lets this be passed directly as a Material button's content lambda.
     * The same applies to every other label here.
     */
    internal val createAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_create))
    }

    internal val signInCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_sign_in_cancel))
    }

    /**
     * Delegates to NoticeText with the fixed SIGNED_IN notice. No other state is involved, so
     * every list that shows this row renders it the same way.
     */
    internal val signedInNoticeRow: @Composable LazyItemScope.() -> Unit = {
        NoticeText(AccountNotice.SIGNED_IN, Modifier.padding(16.dp))
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_sign_out))
    }

    // Loading row shown while the list is being fetched.
    internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp)
        ) {
            // No progress value is passed, so the bar is indeterminate and animates until the row
            // leaves the list.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The top padding separates the label from the bar above it within the column.
            Text(stringResource(R.string.loading), modifier = Modifier.padding(top = 8.dp))
        }
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    // Empty state of the saved apps list.
    internal val savedEmptyRow: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(16.dp)) {
            // The "saved_empty" test tag is the only identifier on this state, so anything that
            // finds it by tag must use this exact string.
            Text(
                stringResource(R.string.saved_empty_title),
                modifier = Modifier.testTag("saved_empty"),
                style = MaterialTheme.typography.titleMedium
            )
            // The onSurfaceVariant color and smaller default style set the body text off from the
            // titleMedium heading.
            Text(
                stringResource(R.string.saved_empty_body),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    internal val closeAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_close))
    }

    internal val closeAccountConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_close_confirm))
    }

    internal val closeAccountCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_close_cancel))
    }

    /**
     * The missing receiver matches plain slot parameters, such as a dialog's title or text, rather
     * than button content.
     */
    internal val closeAccountTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.account_close_title))
    }

    internal val closeAccountBody: @Composable () -> Unit = {
        Text(stringResource(R.string.account_close_body))
    }

    internal val savedRemoveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.saved_remove))
    }

    /**
     * Whether this label or saveLabel is shown is decided by the caller. Neither lambda checks
     * saved state.
     */
    internal val unsaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unsave_app))
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_app))
    }

    /**
     * This label takes no account state, so the caller chooses it when no one is signed in.
     */
    internal val signInToSaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sign_in_to_save))
    }
}
