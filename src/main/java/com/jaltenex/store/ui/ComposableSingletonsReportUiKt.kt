/*
 * Groups five shared composable lambdas with the report texts: a title, a detail label, and three
 * row-scoped labels for cancel, send and close.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.jaltenex.store.R

internal object ComposableSingletonsReportUiKt {
  /**
   * Takes no receiver, so it fits plain composable slots, unlike the row-scoped labels below.
   */
  internal val detailLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.report_detail_label))
  }

  internal val title: @Composable () -> Unit = {
    Text(text = stringResource(R.string.report_title), modifier = Modifier.semantics {
          heading()
        })
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_cancel))
  }

  internal val sendLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_send))
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_close))
  }
}
