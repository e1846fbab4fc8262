/*
 * Holds fixed composable lambdas that screens pass as slot content, one stored instance per label
 * or empty slot; each text label looks up its string resource at composition time.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jaltenex.store.R

// Shared composable lambdas used as slot content by the screens.
internal object ComposableSingletonsScreens {
    /**
     * Slot content with no receiver that draws nothing, for optional slots that still need a
     * value.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The RowScope receiver matches row-scoped slots such as Material3 button content.
     */
    internal val languageSwitchLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.language_switch),
        )
    }

    /**
     * Its colour is read from textQuaternary of the palette in the current composition and wrapped
     * in Color.
     */
    internal val searchHintText: @Composable () -> Unit = {
        val hintText = stringResource(R.string.search_hint)
        val hintColor = Color(LocalPalette.current.textQuaternary)
        Text(
            text = hintText,
            color = hintColor,
        )
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.retry))
    }

    internal val loadMoreLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.load_more))
    }

    internal val notifyOfferActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.notify_offer_action))
    }

    /**
     * Shows the same retry text as retryLabel but is a separate instance.
     */
    internal val secondRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.retry))
    }

    internal val updateHideLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.update_hide))
    }

    /**
     * The ColumnScope counterpart of emptyContent, for column-scoped slots.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {
    }

    internal val installLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.install))
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.back))
    }

    internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_download))
    }

    /**
     * This and cancelDownloadLabel3 repeat the cancelDownloadLabel text as distinct instances.
     */
    internal val cancelDownloadLabel2: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_download))
    }

    internal val cancelDownloadLabel3: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_download))
    }
}
