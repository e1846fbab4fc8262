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
    internal val `lambda$_1911679184`: @Composable ColumnScope.() -> Unit = {
        CircularProgressIndicator()
        Text(
            stringResource(R.string.account_working),
            modifier = Modifier
                .padding(top = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite }
        )
    }

    /**
     * Each of these labels reads only a string resource, so one shared instance serves every call
     * site.
     */
    internal val `lambda$_2108096547`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_create))
    }

    internal val `lambda$_1961203177`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_sign_in_cancel))
    }

    /**
     * Holds no state, so this row always shows the SIGNED_IN notice, whatever the account state
     * is.
     */
    internal val `lambda$1110957280`: @Composable LazyItemScope.() -> Unit = {
        NoticeText(AccountNotice.SIGNED_IN, Modifier.padding(16.dp))
    }

    internal val `lambda$_428394860`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_sign_out))
    }

    // Loading row shown while the list is being fetched.
    internal val `lambda$1533767308`: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp)
        ) {
            // No progress value is passed, so the bar runs indeterminate until this row is
            // replaced.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(stringResource(R.string.loading), modifier = Modifier.padding(top = 8.dp))
        }
    }

    internal val `lambda$_389858500`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    // Empty state of the saved apps list.
    internal val `lambda$_949380151`: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(16.dp)) {
            // The "saved_empty" tag is how lookups by test tag find the empty state, so renaming
            // it breaks them.
            Text(
                stringResource(R.string.saved_empty_title),
                modifier = Modifier.testTag("saved_empty"),
                style = MaterialTheme.typography.titleMedium
            )
            // onSurfaceVariant gives the body text less emphasis than the title above it.
            Text(
                stringResource(R.string.saved_empty_body),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    internal val `lambda$_558919509`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_close))
    }

    internal val `lambda$_1832053154`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_close_confirm))
    }

    internal val `lambda$_1360696804`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_close_cancel))
    }

    /**
     * Has no receiver, unlike the row labels, so it suits plain composable slots rather than row
     * content.
     */
    internal val `lambda$178929399`: @Composable () -> Unit = {
        Text(stringResource(R.string.account_close_title))
    }

    internal val `lambda$414607574`: @Composable () -> Unit = {
        Text(stringResource(R.string.account_close_body))
    }

    internal val `lambda$1671154882`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.saved_remove))
    }

    internal val `lambda$15826650`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unsave_app))
    }

    /**
     * Goes with the unsave label above it. Which one shows is decided where these labels are used.
     */
    internal val `lambda$1305648241`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_app))
    }

    internal val `lambda$522091770`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sign_in_to_save))
    }
}
