/*
 * Holds one shared composable lambda that shows the localized install string, typed with a
 * RowScope receiver so it can serve as row content.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jaltenex.store.R

internal object ComposableSingletonsFeaturedUiKt {
  internal val installLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.install))
  }
}
