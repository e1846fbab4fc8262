package com.jaltenex.store.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits

// Draws the install panel for each state of the install flow.
@Composable
fun InstallPanel(
    s: InstallUi,
    start: () -> Unit,
    stop: () -> Unit,
    openPermission: () -> Unit,
) {
    when (s) {
        InstallUi.Idle -> Primary(stringResource(R.string.install), start)
        InstallUi.Preparing -> {
            // stringResource is composable and cannot be called inside the semantics block, so the
            // label is read first.
            val preparingText = stringResource(R.string.loading)
            LinearProgressIndicator(
                Modifier
                    .fillMaxWidth()
                    // The bar has no text of its own, so its label lives in its semantics.
                    .semantics {
                        contentDescription = preparingText
                        liveRegion = LiveRegionMode.Polite
                    },
            )
            SecondaryButton(
                stop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("stop_preparing"),
            ) { Text(stringResource(R.string.cancel)) }
        }
        InstallUi.WaitingForTurn -> {
            Message(
                stringResource(R.string.waiting_turn_title),
                stringResource(R.string.waiting_turn_body),
                "waiting_turn",
            )
            // No percent exists while waiting, so the bar runs without progress.
            LinearProgressIndicator(Modifier.fillMaxWidth())
            SecondaryButton(
                stop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.cancel)) }
        }
        is InstallUi.Downloading, is InstallUi.Reconnecting -> {
            // The else arm only satisfies the compiler, since a when used as a value must be
            // exhaustive; the outer branch never lets it run.
            val p = when (s) {
                is InstallUi.Downloading -> s.percent
                is InstallUi.Reconnecting -> s.percent
                else -> 0
            }
            // Reconnecting swaps the percent text for a message, but the shared bar and cancel
            // button below still show.
            when (s) {
                is InstallUi.Reconnecting -> Message(
                    stringResource(R.string.reconnecting_title),
                    stringResource(R.string.reconnecting_body),
                    "reconnecting",
                )
                else -> {
                    Text(
                        stringResource(R.string.downloading, localDigits(p.toString(), isFa())),
                        Modifier.testTag("downloading"),
                    )
                    // The cast cannot fail: this branch only admits Downloading and Reconnecting,
                    // and Reconnecting is handled by the arm above.
                    if ((s as InstallUi.Downloading).resumed) {
                        // Read here for the same reason: the semantics lambda is not composable.
                        val reconnected = stringResource(R.string.reconnected)
                        Text(
                            reconnected,
                            Modifier.testTag("reconnected").semantics { liveRegion = LiveRegionMode.Polite },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        stringResource(R.string.download_background),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Maps the percent onto the bar's 0..1 range, e.g. 45 draws as 0.45f. While
            // reconnecting, the bar keeps the last percent.
            LinearProgressIndicator(progress = { p / 100f }, modifier = Modifier.fillMaxWidth())
            SecondaryButton(
                stop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("stop_download"),
            ) { Text(stringResource(R.string.cancel)) }
        }
        is InstallUi.Interrupted -> {
            Message(
                stringResource(R.string.interrupted_title),
                stringResource(R.string.interrupted_body, sizeText(s.bytes)),
                "interrupted",
            )
            // Retry reuses the same start action as the first install.
            Primary(stringResource(R.string.retry), start)
        }
        InstallUi.Verifying -> {
            val verifyingText = stringResource(R.string.verifying)
            // The polite live region lets screen readers announce this step. No cancel button is
            // offered in this state.
            Text(verifyingText, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        InstallUi.NeedsPermission -> {
            Message(
                stringResource(R.string.permission_title),
                stringResource(R.string.permission_body),
                "permission",
            )
            Primary(stringResource(R.string.permission_open), openPermission)
        }
        InstallUi.Handoff -> {
            Message(
                stringResource(R.string.handoff_title),
                stringResource(R.string.handoff_body),
                "handoff",
            )
            Primary(stringResource(R.string.handoff_retry), start)
        }
        InstallUi.Installed -> Message(stringResource(R.string.installed_title), "", "installed")
        InstallUi.AlreadyInstalled ->
            Message(stringResource(R.string.installed_title), stringResource(R.string.already_installed), "already")
        InstallUi.Cancelled -> {
            Message(stringResource(R.string.cancelled_title), stringResource(R.string.cancelled_body), "cancelled")
            // After a cancel, the same install action starts the flow again.
            Primary(stringResource(R.string.install), start)
        }
        is InstallUi.Blocked -> BlockedPanel(s, start)
    }
}
