package com.jaltenex.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.jaltenex.store.R

/**
 * Receiverless entries fill plain label or title slots; RowScope ones fill button content.
 */
internal object ComposableSingletonsReportUiKt {
  internal val `lambda$679036564`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.report_detail_label))
  }

  internal val `lambda$1147932767`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.report_title), modifier = Modifier.semantics {
          // Marks the title as a heading so screen readers can navigate to it.
          heading()
        })
  }

  internal val `lambda$1320023273`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_cancel))
  }

  internal val `lambda$-1422875153`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_send))
  }

  internal val `lambda$1308854841`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.report_close))
  }
}
