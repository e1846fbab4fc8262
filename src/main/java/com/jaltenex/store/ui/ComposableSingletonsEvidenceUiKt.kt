/*
 * Holds one shared composable lambda that shows the localized retry string; its RowScope receiver
 * lets it fill row-content slots like button bodies.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jaltenex.store.R

internal object ComposableSingletonsEvidenceUiKt {
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.retry))
  }
}
