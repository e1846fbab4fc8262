/*
 * Shows a problem-report dialog whose body depends on the caller's ReportState. Before a Done
 * outcome exists, it shows a radio list of problem kinds, an optional detail field with a
 * character counter and a hint; during Sending it also shows a progress bar. Once Done, it shows
 * only the outcome message. The dialog keeps the chosen kind and the detail text itself and passes
 * them out through send. The caller moves state to Sending and then Done, which first disables the
 * inputs and then swaps the body and buttons. dismiss is wired to the outside-tap request, Cancel
 * and Close alike.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits
import com.jaltenex.store.data.MAX_REPORT_DETAIL
import com.jaltenex.store.data.ProblemKind
import com.jaltenex.store.data.ReportOutcome

/** Dialog for picking a problem kind with optional detail and sending a report; shows the outcome once done. */
@Composable
fun ReportDialog(
    state: ReportState,
    send: (ProblemKind, String) -> Unit,
    dismiss: () -> Unit,
) {
    // fa is computed once per composition and passed both to problemKindLabel and to localDigits
    // for the counter, so the labels and the digits follow the same flag.
    val fa = isFa()
    // rememberSaveable keeps the selection and the typed text across configuration changes and
    // across state changes, since state is not a key here. null means nothing is picked yet, which
    // keeps Send disabled.
    var selectedKind by rememberSaveable { mutableStateOf<ProblemKind?>(null) }
    var detail by rememberSaveable { mutableStateOf("") }
    // Sending is compared by equality, while Done is matched by type because it carries an
    // outcome. Any other state leaves both false and shows the editable form.
    val sending = state == ReportState.Sending
    val done = state as? ReportState.Done

    AlertDialog(
        onDismissRequest = dismiss,
        modifier = Modifier.testTag("report_dialog"),
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(stringResource(R.string.report_title))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When an outcome exists the form is replaced entirely, so the selection and
                // detail stay in saved state but are no longer shown.
                if (done != null) {
                    // Neither when has an else branch, so a new ReportOutcome value needs both a
                    // message and a test tag here before this compiles.
                    val msg = when (done.outcome) {
                        ReportOutcome.SENT -> stringResource(R.string.report_sent)
                        ReportOutcome.TRY_LATER -> stringResource(R.string.report_try_later)
                        ReportOutcome.NOT_AVAILABLE -> stringResource(R.string.report_not_available)
                    }
                    val tag = when (done.outcome) {
                        ReportOutcome.SENT -> "report_sent"
                        ReportOutcome.TRY_LATER -> "report_try_later"
                        ReportOutcome.NOT_AVAILABLE -> "report_not_available"
                    }
                    // The polite live region lets accessibility services announce the outcome
                    // without moving focus.
                    Text(
                        msg,
                        modifier = Modifier
                            .testTag(tag)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Text(
                        stringResource(R.string.report_kind_label),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // selectableGroup, together with Role.RadioButton on each row, makes the rows
                    // read as one single-choice group.
                    Column(
                        modifier = Modifier.selectableGroup(),
                    ) {
                        // Rows follow the declaration order of ProblemKind, and each row's test
                        // tag is built from its wire value, so two kinds sharing a wire value
                        // would share a tag.
                        ProblemKind.entries.forEach { kind ->
                            val selected = selectedKind == kind
                            // The whole row, at least 48dp tall, is the click target. While
                            // sending, clicks are ignored, so the kind cannot change mid-send.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .selectable(
                                        selected = selected,
                                        enabled = !sending,
                                        role = Role.RadioButton,
                                        onClick = { selectedKind = kind },
                                    )
                                    .testTag("report_kind_${kind.wire}"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = selectedKind == kind,
                                    onClick = null, // handled by the Row's selectable
                                    enabled = !sending,
                                )
                                Spacer(Modifier.width(8.dp))
                                // The counter below the text field shows the current length and
                                // the limit, both passed through localDigits. For example, typing
                                // "abc" gives a length of 3 against MAX_REPORT_DETAIL.
                                Text(
                                    text = problemKindLabel(kind, fa),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                    // Input is cut to 1000 characters, so pasting 1200 keeps the first 1000 and
                    // the counter shows 1000 of 1000.
                    OutlinedTextField(
                        value = detail,
                        onValueChange = { detail = it.take(MAX_REPORT_DETAIL) },
                        modifier = Modifier.fillMaxWidth().testTag("report_detail"),
                        enabled = !sending,
                        label = {
                            Text(
                                stringResource(R.string.report_detail_label) + " (" +
                                    stringResource(R.string.report_optional) + ")",
                            )
                        },
                        supportingText = {
                            Text(
                                stringResource(
                                    R.string.report_count,
                                    detail.length.toString().localDigits(fa),
                                    MAX_REPORT_DETAIL.toString().localDigits(fa),
                                ),
                            )
                        },
                        minLines = 3,
                        shape = RoundedCornerShape(8.dp),
                    )
                    // The hint stays in the form during sending as well, under the disabled field.
                    Text(
                        stringResource(R.string.report_privacy_hint),
                        modifier = Modifier.testTag("report_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The progress bar and status text appear below the form only in Sending,
                    // while the inputs above stay visible but disabled.
                    if (sending) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            stringResource(R.string.report_sending),
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (done != null) {
                // Once done, Close is the only button, because the dismiss slot below renders
                // nothing in that case.
                LinkButton(
                    onClick = dismiss,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("report_close"),
                    content = ComposableSingletonsReportUiKt.closeLabel,
                )
            } else {
                // Both the let guard and the enabled flag require a picked kind, and enabled also
                // blocks clicks while sending. detail may be empty and is passed as typed, already
                // cut to MAX_REPORT_DETAIL characters, so leaving the field blank calls send(kind,
                // "").
                Button(
                    onClick = { selectedKind?.let { send(it, detail) } },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("report_send"),
                    enabled = selectedKind != null && !sending,
                    shape = RoundedCornerShape(8.dp),
                    content = ComposableSingletonsReportUiKt.sendLabel,
                )
            }
        },
        dismissButton = {
            if (done == null) {
                // Cancel calls the same dismiss as tapping outside the dialog, and both stay
                // active even while sending.
                SecondaryButton(
                    onClick = dismiss,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("report_cancel"),
                    content = ComposableSingletonsReportUiKt.cancelLabel,
                )
            }
        },
    )
}
