package com.jaltenex.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jaltenex.store.R

/**
 * Each label is a RowScope lambda, so it can be passed as a button's content slot. Holding them in
 * an object builds each lambda only once.
 */
internal object ComposableSingletonsSuspendedUiKt {
    // Label of the uninstall button.
    val uninstallLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.suspended_uninstall))
    }

    // Label of the secondary "more" button.
    val moreLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.suspended_more))
    }

    // Label of the back link button.
    val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.back))
    }
}
