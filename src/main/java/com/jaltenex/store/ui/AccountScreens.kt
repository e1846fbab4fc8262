/*
 * Renders the account surfaces: the Saved tab, plus the sign-in progress, save control and notices
 * shown on an app page. Each composable reads one AccountUi snapshot and branches on its session
 * state. User actions leave only through callbacks, so no composable here changes account state
 * itself. SavedScreen collects the model's ui flow and wires those callbacks to the account model
 * and StoreViewModel. Problems and notices sit in polite live regions, and taps on save, remove
 * and close are ignored while that change is already running.
 */
package com.jaltenex.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.account.AccountNotice
import com.jaltenex.store.account.AccountProblem
import com.jaltenex.store.account.AccountSetup
import com.jaltenex.store.account.AccountUi
import com.jaltenex.store.account.SavedApp
import com.jaltenex.store.account.SavedUi
import com.jaltenex.store.account.SessionUi
import com.jaltenex.store.account.SignInIntent
import com.jaltenex.store.account.SignInLang
import com.jaltenex.store.account.SignInOrigin
import com.jaltenex.store.data.CatalogueApp

// Sign-in on an app page and the Saved tab.

// --- Account surfaces ---------------------------------------------------------

private fun text(problem: AccountProblem): Int = when (problem.kind) {
    // The when is an expression with no else, so it must name every Kind; adding a kind will not
    // compile until it gets a message here. OFFLINE and BUSY reuse the general offline and
    // busy-list bodies instead of account_problem strings.
    AccountProblem.Kind.OFFLINE -> R.string.offline_body
    AccountProblem.Kind.BUSY -> R.string.busy_list_body
    AccountProblem.Kind.LOGIN_REQUIRED -> R.string.account_problem_login_required
    AccountProblem.Kind.STATE_INVALID -> R.string.account_problem_state_invalid
    AccountProblem.Kind.REFUSED -> R.string.account_problem_refused
    AccountProblem.Kind.FAILED -> R.string.account_problem_failed
    AccountProblem.Kind.UNAVAILABLE -> R.string.account_problem_unavailable
    AccountProblem.Kind.LIST_FULL -> R.string.account_problem_list_full
    AccountProblem.Kind.GONE -> R.string.account_problem_gone
    AccountProblem.Kind.STORAGE -> R.string.account_problem_storage
    AccountProblem.Kind.RETURN_REFUSED -> R.string.account_problem_return_refused
    AccountProblem.Kind.NO_BROWSER -> R.string.account_problem_no_browser
}

/**
 * An account problem, announced politely: its message and, when present,
 * its code wrapped by [isolated].
 */
@Composable
private fun ProblemText(
    problem: AccountProblem,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // mergeDescendants joins the message and the code into one accessibility node, so they are
    // read together. The polite live region announces a change without interrupting current
    // speech.
    Column(
        modifier = modifier
            .testTag(tag)
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        Text(
            stringResource(text(problem)),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The code line is optional; with a null code only the message is shown.
        problem.code?.let {
            Text(
                stringResource(R.string.error_code, it.isolated()),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A one-time account notice, announced politely. */
@Composable
internal fun NoticeText(notice: AccountNotice, modifier: Modifier = Modifier) {
    // This exhaustive when gives every notice its own message, so a new AccountNotice value must
    // be mapped here before it compiles.
    val id = when (notice) {
        AccountNotice.SIGNED_IN -> R.string.account_notice_signed_in
        AccountNotice.ACCOUNT_CLOSED -> R.string.account_notice_closed
        AccountNotice.SESSION_ENDED -> R.string.account_notice_session_ended
        AccountNotice.SIGNED_OUT -> R.string.account_notice_signed_out
        AccountNotice.SIGNED_OUT_LOCAL_ONLY -> R.string.account_notice_signed_out_local
        AccountNotice.SIGN_IN_LAPSED -> R.string.account_notice_lapsed
    }
    // The test tag comes from the enum name in lower case, so SIGNED_OUT_LOCAL_ONLY is tagged
    // account_notice_signed_out_local_only.
    Text(
        stringResource(id),
        modifier = modifier
            .testTag("account_notice_${notice.name.lowercase()}")
            .semantics { liveRegion = LiveRegionMode.Polite },
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The Saved tab: a header, an optional development label, and the content
 * for the current session state. */
@Composable
fun SavedContent(
    ui: AccountUi,
    devLabel: String?,
    onSignInClick: () -> Unit,
    onCreateClick: () -> Unit,
    onReopenClick: () -> Unit,
    onCancelClick: () -> Unit,
    onSignOutClick: () -> Unit,
    retry: () -> Unit,
    open: (CatalogueApp) -> Unit,
    onRemoveClick: (String) -> Unit,
    onCloseConfirmed: () -> Unit,
) {
    // Top to bottom: the header, the optional development label, then the body chosen by session
    // state.
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.saved_title))
        // The label appears only when devLabel is non-null; its background comes from the palette
        // and its text is always white.
        if (devLabel != null) {
            val p = LocalPalette.current
            Text(
                devLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(p.devLabelBg))
                    .padding(4.dp)
                    .testTag("dev_account_label"),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // While Restoring, only an empty Centered area shows, so neither the sign-in entry nor the
        // list appears until the session settles.
        when (val session = ui.session) {
            SessionUi.Restoring -> Centered { }
            SessionUi.SignedOut -> SignInEntry(
                ui = ui,
                onSignIn = onSignInClick,
                onCreate = onCreateClick,
            )
            is SessionUi.SignedIn -> SignedInContent(
                ui = ui,
                session = session,
                onSignOut = onSignOutClick,
                onRetry = retry,
                onOpen = open,
                onRemove = onRemoveClick,
                onCloseConfirmed = onCloseConfirmed,
            )
            // These three in-flight states all show SignInProgress. No origin is checked here, so
            // the Saved tab shows a sign-in even when an app page started it.
            SessionUi.Starting,
            SessionUi.Finishing,
            is SessionUi.Waiting,
            -> Centered {
                SignInProgress(
                    ui = ui,
                    onReopenClick = onReopenClick,
                    onCancelClick = onCancelClick,
                )
            }
        }
    }
}

/**
 * The signed-out view, in order: any pending notice, any problem, the brand mark, a heading, a
 * body, the primary sign-in button, a secondary create-account button and a browser note.
 */
@Composable
private fun SignInEntry(
    ui: AccountUi,
    onSignIn: () -> Unit,
    onCreate: () -> Unit,
) {
    Centered {
        val p = LocalPalette.current
        // The notice and the problem are each optional and appear above the brand mark only when
        // present.
        ui.notice?.let {
            NoticeText(it, Modifier.padding(bottom = 16.dp))
        }
        ui.problem?.let {
            ProblemText(
                it,
                "account_problem",
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
            )
        }
        BrandMark()
        Text(
            stringResource(R.string.account_signed_out_title),
            modifier = Modifier
                .padding(top = 20.dp)
                .testTag("account_signed_out")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.account_signed_out_body),
            modifier = Modifier.padding(top = 12.dp),
            color = Color(p.textTertiary),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Primary(
            text = stringResource(R.string.account_sign_in),
            onClick = onSignIn,
            tag = "sign_in",
            modifier = Modifier.padding(top = 24.dp),
        )
        // Both buttons keep a 48dp minimum height so the touch target is large enough.
        SecondaryButton(
            onClick = onCreate,
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("create_account"),
        ) { Text(stringResource(R.string.account_create)) }
        Text(
            stringResource(R.string.account_browser_note),
            modifier = Modifier
                .padding(top = 16.dp)
                .testTag("account_browser_note"),
            color = Color(p.textQuaternary),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/** A check mark in a brand-colored circle; hidden from accessibility. */
@Composable
private fun BrandMark() {
    // A 56dp brand-colored circle with a 28dp canvas drawn in its center.
    val p = LocalPalette.current
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(Color(p.badgeBrandBg), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        androidx.compose.foundation.Canvas(
            Modifier
                .size(28.dp)
                .clearAndSetSemantics { },
        ) {
            // The stroke width is 8% of the canvas width. For example, on 28dp that is 2.24dp.
            val s = size.width * 0.08f
            // A stroke is centered on its path, so the radius is reduced by half the stroke. At
            // 28dp the radius is 14 - 1.12 = 12.88dp, and the outer edge lands exactly on the
            // canvas bound.
            drawCircle(
                color = Color(p.badgeBrandText),
                radius = size.minDimension / 2 - s / 2,
                style = Stroke(width = s),
            )
            // The check is three points given as fractions of the canvas, with y growing downward:
            // start at (30%, 52%), go down to (45%, 66%), then up to (72%, 38%).
            val check = androidx.compose.ui.graphics.Path().apply {
                moveTo(size.width * 0.30f, size.height * 0.52f)
                lineTo(size.width * 0.45f, size.height * 0.66f)
                lineTo(size.width * 0.72f, size.height * 0.38f)
            }
            // Round cap and join soften the two stroke ends and the corner of the check.
            drawPath(
                check,
                Color(p.badgeBrandText),
                style = Stroke(
                    width = s,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}

/** Progress, waiting, cancellation and any failure of a sign-in, inside
 * whichever surface began the flow. */
@Composable
fun SignInProgress(
    ui: AccountUi,
    onReopenClick: () -> Unit,
    onCancelClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only Starting, Finishing and Waiting draw anything. Every other state leaves an empty
        // column, so callers may place this composable without checking the state first.
        when (val session = ui.session) {
            SessionUi.Starting,
            SessionUi.Finishing,
            -> {
                // One flag picks both the message and the test tag, so Starting and Finishing
                // differ only in wording.
                val starting = session == SessionUi.Starting
                CircularProgressIndicator()
                Text(
                    stringResource(
                        if (starting) R.string.account_opening
                        else R.string.account_finishing,
                    ),
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .testTag(
                            if (starting) "account_opening"
                            else "account_finishing",
                        )
                        .semantics {
                            liveRegion = LiveRegionMode.Polite
                        },
                    textAlign = TextAlign.Center,
                )
            }
            is SessionUi.Waiting -> {
                // A Waiting session with cameBack set is shown as cancelled: it gets cancelled
                // wording and a reopen button.
                val cancelled = session.cameBack
                Text(
                    stringResource(
                        if (cancelled) R.string.account_cancelled_title
                        else R.string.account_waiting_title,
                    ),
                    modifier = Modifier
                        .testTag(
                            if (cancelled) "account_cancelled"
                            else "account_waiting",
                        )
                        .semantics {
                            // The title is both a heading and a live region, so switching between
                            // waiting and cancelled is announced.
                            heading()
                            liveRegion = LiveRegionMode.Polite
                        },
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    stringResource(
                        if (cancelled) R.string.account_cancelled_body
                        else R.string.account_waiting_body,
                    ),
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(p.textTertiary),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // A problem is shown only in the Waiting branch. During Starting or Finishing, any
                // problem stays hidden.
                ui.problem?.let {
                    ProblemText(
                        it,
                        "account_problem",
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                }
                // Reopen is offered only after a cancelled return, while the cancel link below
                // stays available in both waiting states.
                if (cancelled) {
                    Primary(
                        text = stringResource(R.string.account_reopen),
                        onClick = onReopenClick,
                        tag = "reopen_sign_in",
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
                LinkButton(
                    onClick = onCancelClick,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .heightIn(min = 48.dp)
                        .testTag("cancel_sign_in"),
                ) { Text(stringResource(R.string.account_sign_in_cancel)) }
            }
            else -> Unit
        }
    }
}

/** A sign-in started on an app page renders inside that page; the one-time
 * signed-in notice shows there too. */
@Composable
fun SignInOnPage(
    ui: AccountUi,
    packageId: String,
    onReopenClick: () -> Unit,
    onCancelClick: () -> Unit,
) {
    // The flow renders here only when its origin equals a new App(packageId). That holds only if
    // App instances with the same id compare equal, and a flow started from Saved or from another
    // app never shows on this page.
    if (ui.from != SignInOrigin.App(packageId)) return
    when (val session = ui.session) {
        SessionUi.Starting,
        SessionUi.Finishing,
        is SessionUi.Waiting,
        -> SignInProgress(
            ui = ui,
            onReopenClick = onReopenClick,
            onCancelClick = onCancelClick,
            modifier = Modifier.testTag("page_sign_in"),
        )
        // When signed out, this page shows only a problem, such as a refused or failed sign-in;
        // with no problem it shows nothing.
        SessionUi.SignedOut -> ui.problem?.let { ProblemText(it, "page_sign_in_problem") }
        is SessionUi.SignedIn -> if (ui.notice == AccountNotice.SIGNED_IN) {
            NoticeText(AccountNotice.SIGNED_IN)
        }
        SessionUi.Restoring -> Unit
    }
}

/**
 * The signed-in Saved tab. It shows a lazy list of any notice, the account block, any save or
 * remove problem, the saved list and a close-account section. A local confirming flag drives the
 * confirmation dialog.
 */
@Composable
private fun SignedInContent(
    ui: AccountUi,
    session: SessionUi.SignedIn,
    onSignOut: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (CatalogueApp) -> Unit,
    onRemove: (String) -> Unit,
    onCloseConfirmed: () -> Unit,
) {
    // The flag is held with remember, so it lasts only while this composable stays in composition.
    // Confirming clears it before calling onCloseConfirmed; cancel and dismiss only clear it.
    var confirming by remember { mutableStateOf(false) }
    if (confirming) {
        CloseConfirmation(
            onConfirm = {
                confirming = false
                onCloseConfirmed()
            },
            onCancel = { confirming = false },
        )
    }
    LazyColumn(Modifier.fillMaxSize().testTag("saved_list")) {
        // The one-time signed-in notice.
        if (ui.notice == AccountNotice.SIGNED_IN) {
            item { NoticeText(AccountNotice.SIGNED_IN) }
        }
        // Signed-in state, session end and sign-out.
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(16.dp),
            ) {
                Text(
                    stringResource(R.string.account_signed_in),
                    modifier = Modifier.testTag("account_signed_in"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The session end time is formatted by checkedAtText and placed in the
                // account_session_until string.
                Text(
                    stringResource(R.string.account_session_until, checkedAtText(session.expiresAt)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                SecondaryButton(
                    onClick = onSignOut,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .heightIn(min = 48.dp)
                        .testTag("sign_out"),
                ) { Text(stringResource(R.string.account_sign_out)) }
            }
        }
        // A failed save or remove.
        ui.actionProblem?.let {
            // Here the action problem shows whatever package it concerns. SaveControl shows it
            // only on the matching app page.
            item { ProblemText(it, "saved_action_problem", Modifier.padding(16.dp)) }
        }
        // The saved list.
        when (val saved = ui.saved) {
            // NotLoaded and Loading both show the same single loading row.
            SavedUi.NotLoaded,
            SavedUi.Loading,
            -> item(content = ComposableSingletonsAccountScreensKt.loadingRow)
            is SavedUi.Failed -> item {
                // The list could not be loaded; retry reloads it.
                Column(Modifier.padding(16.dp)) {
                    Text(
                        stringResource(R.string.saved_failed_title),
                        modifier = Modifier.testTag("saved_failed"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The failure's own problem is shown with its kind message and optional code,
                    // between the title and the retry explanation.
                    ProblemText(saved.problem, "saved_failed_problem")
                    Text(
                        stringResource(R.string.saved_failed_body),
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    SecondaryButton(
                        onClick = onRetry,
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .heightIn(min = 48.dp)
                            .testTag("retry_saved"),
                    ) { Text(stringResource(R.string.retry)) }
                }
            }
            is SavedUi.Ready -> {
                // An empty list adds a single message item. The items call below then adds no
                // rows, so the two never show together.
                if (saved.items.isEmpty()) {
                    item {
                        CenteredMessage(
                            stringResource(R.string.saved_empty_title),
                            stringResource(R.string.saved_empty_body),
                            "saved_empty",
                        )
                    }
                }
                // Rows are keyed by packageId, which must be unique, since a lazy list rejects
                // duplicate keys. A row is busy while its package is in ui.changing.
                items(
                    saved.items,
                    key = { it.packageId },
                ) { app ->
                    SavedRow(
                        app = app,
                        busy = app.packageId in ui.changing,
                        onOpen = onOpen,
                        onRemove = onRemove,
                    )
                }
            }
        }
        // Closing the account, with its own failure and in-progress states.
        item {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // A close failure uses its own fixed message, not text(kind); only the optional
                // code is taken from the problem.
                ui.closeProblem?.let {
                    Column(
                        Modifier
                            .padding(bottom = 8.dp)
                            .testTag("close_account_problem")
                            .semantics(mergeDescendants = true) {
                                liveRegion = LiveRegionMode.Polite
                            },
                    ) {
                        Text(
                            stringResource(R.string.account_close_failed),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        it.code?.let { code ->
                            Text(
                                stringResource(R.string.error_code, code.isolated()),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // While closing, a polite live-region line reports that work is in progress.
                if (ui.closing) {
                    Text(
                        stringResource(R.string.account_working),
                        modifier = Modifier
                            .padding(bottom = 8.dp)
                            .testTag("close_account_working")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                // While closing, taps do nothing. Otherwise a tap only raises the confirming flag,
                // so closing always passes through the dialog.
                LinkButton(
                    onClick = { if (!ui.closing) confirming = true },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("close_account"),
                ) { Text(stringResource(R.string.account_close)) }
            }
        }
    }
}

/** Confirms closing the account before it goes ahead. */
@Composable
private fun CloseConfirmation(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // A dismiss request, such as back or a tap outside, is treated the same as the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        modifier = Modifier.testTag("close_account_dialog"),
        title = { Text(stringResource(R.string.account_close_title)) },
        text = {
            Column {
                Text(stringResource(R.string.account_close_body))
                Text(
                    stringResource(R.string.account_close_back),
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("close_account_confirm"),
            ) { Text(stringResource(R.string.account_close_confirm)) }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("close_account_cancel"),
            ) { Text(stringResource(R.string.account_close_cancel)) }
        },
    )
}

/**
 * A saved entry is drawn either as a normal app row or, when its app is missing, as a plain
 * column. A remove link follows in both cases.
 */
@Composable
internal fun SavedRow(
    app: SavedApp,
    busy: Boolean,
    onOpen: (CatalogueApp) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The saved-at text is built once and reused by whichever layout is chosen.
    val saved = stringResource(R.string.saved_at, checkedAtText(app.savedAt))
    val live = app.app
    // An entry whose app is no longer in the catalogue is still listed.
    if (live != null) {
        AppRow(
            app = live,
            testTag = "saved_${app.packageId}",
            onClick = { onOpen(live) },
        ) {
            Text(
                saved,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else {
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("saved_unavailable_${app.packageId}")
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // A missing app has no title, so its package id is shown, wrapped by isolated.
            Text(app.packageId.isolated(), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.saved_unavailable),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                saved,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The remove label names the app by title, falling back to the package id. For example, a
    // missing app with id a.b gets a label built from a.b.
    val name = live?.displayTitle() ?: app.packageId
    val removeLabel = stringResource(R.string.saved_remove_named, name.isolated())
    // Taps are ignored while this package is busy. The contentDescription replaces the short
    // visible text for screen readers, so each remove link says which app it removes.
    LinkButton(
        onClick = { if (!busy) onRemove(app.packageId) },
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .heightIn(min = 48.dp)
            .testTag("remove_${app.packageId}")
            .semantics { contentDescription = removeLabel },
    ) { Text(stringResource(R.string.saved_remove)) }
}

/** Save or remove control for an app page; taps are ignored while a change
 * to this app is in progress. */
@Composable
fun SaveControl(
    ui: AccountUi,
    packageId: String,
    onSaveClick: () -> Unit,
    onRemoveClick: () -> Unit,
    onSignInClick: () -> Unit,
) {
    // A shared full-width, 48dp-minimum modifier; each button adds its own test tag.
    val fill = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
    when (val session = ui.session) {
        is SessionUi.SignedIn -> {
            // A change in progress does not hide or disable the button; the tap simply does
            // nothing until the package leaves ui.changing.
            val changing = packageId in ui.changing
            // Membership in savedIds decides whether the page offers remove or save.
            if (packageId in ui.savedIds) {
                SecondaryButton(
                    onClick = { if (!changing) onRemoveClick() },
                    modifier = fill.testTag("unsave_app"),
                ) { Text(stringResource(R.string.unsave_app)) }
            } else {
                SecondaryButton(
                    onClick = { if (!changing) onSaveClick() },
                    modifier = fill.testTag("save_app"),
                ) { Text(stringResource(R.string.save_app)) }
            }
            // A save/remove problem shows only on the page of the app it
            // concerns.
            ui.actionProblem
                ?.takeIf { ui.actionPackage == packageId }
                ?.let { ProblemText(it, "save_problem") }
        }
        // A signed-out user gets a sign-in link instead. Restoring and the in-flight states show
        // no control at all.
        SessionUi.SignedOut -> LinkButton(
            onClick = onSignInClick,
            modifier = fill.testTag("sign_in_to_save"),
        ) { Text(stringResource(R.string.sign_in_to_save)) }
        else -> Unit // no control in any other session state
    }
}

@Composable
fun SavedScreen(
    vm: StoreViewModel,
    setup: AccountSetup,
) {
    // collectAsState recomposes the screen on each new AccountUi the model emits.
    val ui by setup.model.ui.collectAsState()
    // The same language check picks both the sign-in language and the development label's
    // language.
    val fa = isFa()
    val lang = if (fa) SignInLang.FA else SignInLang.EN
    // Localized development label, or null when none is shown.
    val devLabel: String? = setup.devLabel(fa)
    // Sign-in and create differ only in intent. Both use origin Saved, so SignInOnPage stays
    // hidden for flows started here.
    SavedContent(
        ui = ui,
        devLabel = devLabel,
        onSignInClick = { setup.model.signIn(lang, SignInIntent.SIGN_IN, SignInOrigin.Saved) },
        onCreateClick = { setup.model.signIn(lang, SignInIntent.SIGN_UP, SignInOrigin.Saved) },
        onReopenClick = setup.model::reopenPage,
        onCancelClick = setup.model::cancelSignIn,
        onSignOutClick = setup.model::signOut,
        retry = setup.model::refresh,
        open = vm::open,
        onRemoveClick = { setup.model.removeByOwnClick(it) },
        onCloseConfirmed = setup.model::closeByOwnConfirmation,
    )
}
