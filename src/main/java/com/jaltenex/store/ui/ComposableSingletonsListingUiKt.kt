/*
 * Holds one shared composable lambda that shows the localized report-action string; the RowScope
 * receiver matches slots whose content is laid out in a row.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jaltenex.store.R

internal object ComposableSingletonsListingUiKt {
  internal val reportActionLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_action))
  }
}
