package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// State helpers of the detail body: read and write its flag, and clear it
// together with the model's report.
private fun detailBodyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailBodyFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun resetDetailBody(
    model: StoreViewModel,
    reported: MutableState<Boolean>,
) {
    setDetailBodyFlag(reported, false)
    model.resetReport()
}

/** Full-width primary button, at least 48dp tall. */
@Composable
fun Primary(
    text: String,
    onClick: () -> Unit,
    tag: String = "primary",
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag(tag),
    ) {
        Text(text = text)
    }
}

@Composable
private fun Message(
    title: String,
    body: String,
    tag: String,
    assertive: Boolean = false,
) {
    Column(
        modifier =
            Modifier
                .testTag(tag)
                .semantics(mergeDescendants = true) {
                    // Assertive makes screen readers interrupt current speech to announce a
                    // change; polite waits until they finish.
                    liveRegion = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
                },
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        // An empty body adds no Text, so nothing blank is read after the title.
        if (body.isNotEmpty()) {
            Text(text = body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
