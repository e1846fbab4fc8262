/*
 * Drives the account screen's sign-in, session and saved-app list, publishing every change as one
 * immutable AccountUi through the ui flow. On creation it restores a stored session or pending
 * sign-in from the vault, and a browser sign-in then runs as signIn, opening the page, the
 * onReturn URI and the finishSignIn exchange. Server calls run on the io context and go through
 * authed, which turns a 401 into a local sign-out and drops answers for a session that is no
 * longer current. The session, pending and listAsked fields are the shared state that later
 * coroutines re-check before they touch the UI.
 */
package com.jaltenex.store.account

import com.jaltenex.store.data.ApiProblem
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AccountModel internal constructor(
    private val api: AccountApi,
    private val vault: AccountVault,
    private val returnTo: ReturnConfig,
    private val scope: CoroutineScope,
    private val io: CoroutineContext,
    private val now: () -> Instant = { Instant.now() },
) {
    // The single source of UI state; most paths copy it, but terminal outcomes replace it whole so
    // stale fields such as the saved list do not survive.
    private val _ui = MutableStateFlow(AccountUi())
    val ui: StateFlow<AccountUi> = _ui.asStateFlow()

    // The current session; set to null before any async teardown so that authed answers still in
    // flight for the old token come back as Ended.
    private var session: StoredSession? = null
    // The sign-in in progress; coroutines compare it by identity to learn whether their sign-in
    // was cancelled, used up or replaced while they waited.
    internal var pending: PendingSignIn? = null
    // Timer that lapses the current pending sign-in at its expiry; cancelled whenever that sign-in
    // ends or a new one replaces it.
    private var lapse: Job? = null
    // A return URI that arrived while restoring; only the latest is kept, and restore replays it
    // once.
    private var early: String? = null
    // bumped on every saved-list request and on every sign-out or close, so a
    // response that was requested before either settled can never put the list
    // back after.
    private var listAsked = 0

    init {
        scope.launch { restore() }
    }

    private fun signedOut() = AccountUi(session = SessionUi.SignedOut)

    // A live session takes precedence over a pending sign-in; an expired one is cleared so the
    // person is told the session ended rather than shown signed out silently.
    private suspend fun restore() {
        val (restored, waiting) = withContext(io) { vault.session() to vault.pending() }
        if (restored != null && restored.expiresAt.isAfter(now())) {
            session = restored
            _ui.update { it.copy(session = SessionUi.SignedIn(restored.expiresAt)) }
            verify(restored)
        } else if (restored != null) {
            withContext(io) { vault.clearSession() }
            _ui.value = signedOut().copy(notice = AccountNotice.SESSION_ENDED)
        } else if (waiting != null && waiting.expiresAt.isAfter(now())) {
            waitFor(waiting, cameBack = true)
        } else if (waiting != null) {
            lapsed()
        } else {
            _ui.value = signedOut()
        }
        // Replayed only after the branch above has run, so a pending sign-in restored by waitFor
        // can claim the URI.
        early?.let { early = null; onReturn(it) }
    }

    private suspend fun verify(s: StoredSession) {
        // Asks the server for the account to learn the session's current expiry; an Ended answer
        // means the session is already gone and nothing more is done.
        val answer = authed(s) { api.account(it) }
        if (answer is Answer.Ended) return
        // Example: stored expiry T1, server reports T2, so the same token is kept with expiry T2.
        // A Failed answer keeps the stored session and still refreshes the list.
        if (answer is Answer.Ok && answer.value.expiresAt != s.expiresAt) {
            val renewed = StoredSession(s.token, answer.value.expiresAt, answer.value.idleTimeoutSecs)
            session = renewed
            try {
                withContext(io) { vault.putSession(renewed) }
            } catch (ignored: IOException) {
                // the renewed session still holds in memory
            }
            _ui.update { it.copy(session = SessionUi.SignedIn(renewed.expiresAt)) }
        }
        refresh()
    }

    // Runs the call with the session's token on io and classifies the result: 401 ends that
    // session locally and gives Ended, other ApiProblems and IOExceptions give Failed.
    private suspend fun <T> authed(s: StoredSession, call: (String) -> T): Answer<T> {
        val answer = try {
            Answer.Ok(withContext(io) { call(s.token) })
        } catch (problem: ApiProblem) {
            if (problem.status == 401) {
                sessionEnded(s)
                Answer.Ended
            } else {
                Answer.Failed(AccountProblem.of(problem))
            }
        } catch (e: IOException) {
            Answer.Failed(AccountProblem.of(e))
        }
        // If the session was signed out, closed or replaced during the call, any answer is
        // reported as Ended so callers never apply it.
        return if (session?.token == s.token) answer else Answer.Ended
    }

    private suspend fun sessionEnded(s: StoredSession) {
        // Only the session the failing call used may be ended, so a late 401 cannot sign out a
        // newer session.
        if (session?.token != s.token) return
        session = null
        withContext(io) { vault.clearSession() }
        _ui.value = signedOut().copy(notice = AccountNotice.SESSION_ENDED)
    }

    // A freshly started sign-in asks for the page to be opened; one restored after a restart
    // (cameBack) waits without reopening it.
    private fun waitFor(p: PendingSignIn, cameBack: Boolean) {
        pending = p
        _ui.update {
            it.copy(
                session = SessionUi.Waiting(p.authorizationUrl, cameBack),
                openPage = if (cameBack) null else p.authorizationUrl,
                from = p.origin,
            )
        }
        lapse?.cancel()
        // Example: expiry 90 s away gives a 90000 ms delay; an expiry already past is coerced to
        // 0, so the sign-in lapses at once.
        val ms = Duration.between(now(), p.expiresAt).toMillis().coerceAtLeast(0L)
        lapse = scope.launch {
            delay(ms)
            // The timer lapses only the sign-in it was started for; a cancelled or consumed one
            // has left pending.
            if (pending === p) lapsed()
        }
    }

    // Does not cancel the lapse timer, as it is also what that timer calls.
    internal suspend fun lapsed() {
        pending = null
        withContext(io) { vault.clearPending() }
        _ui.value = signedOut().copy(notice = AccountNotice.SIGN_IN_LAPSED)
    }

    /** Starts a sign-in; [from] is kept on the state for the page that asked for it. */
    fun signIn(lang: SignInLang, intent: SignInIntent, from: SignInOrigin) {
        // Only a signed-out state may start a sign-in; this also blocks a second start while one
        // is Starting, Waiting or Finishing.
        if (_ui.value.session != SessionUi.SignedOut) return
        _ui.update {
            it.copy(
                session = SessionUi.Starting,
                notice = null,
                problem = null,
                landing = null,
                from = from,
            )
        }
        scope.launch {
            val p = try {
                val started = withContext(io) { api.beginSignIn(lang, intent) }
                // The local expiry is now plus the server's expiresInSeconds, e.g. 600 gives ten
                // minutes from this moment.
                PendingSignIn(started.state, started.binding, started.authorizationUrl, now().plusSeconds(started.expiresInSeconds), from)
            } catch (e: IOException) {
                _ui.value = signedOut().copy(problem = AccountProblem.of(e), from = from)
                return@launch
            }
            try {
                // stored before the page opens, so a restart while waiting can
                // pick the sign-in up again.
                withContext(io) { vault.putPending(p) }
            } catch (e: IOException) {
                _ui.value = signedOut().copy(problem = AccountProblem(AccountProblem.Kind.STORAGE, null), from = from)
                return@launch
            }
            waitFor(p, cameBack = false)
        }
    }

    /** Reports whether the sign-in page could be opened; if not, the sign-in is
     *  cancelled with a NO_BROWSER problem. */
    fun pageOpened(shown: Boolean) {
        // Ignored unless a page open was actually requested and not yet reported.
        if (_ui.value.openPage == null) return
        if (shown) _ui.update { it.copy(openPage = null) }
        else {
            // Read before cancelSignIn, which replaces the state with signedOut() and so drops
            // from.
            val from = _ui.value.from
            cancelSignIn()
            _ui.update { it.copy(problem = AccountProblem(AccountProblem.Kind.NO_BROWSER, null), from = from) }
        }
    }

    /** Asks for the pending sign-in page to be opened again. */
    fun reopenPage() {
        // Clears any earlier problem, such as a refused return, and marks the waiting state as not
        // yet come back.
        val p = pending ?: return
        _ui.update {
            it.copy(
                session = SessionUi.Waiting(p.authorizationUrl, false),
                problem = null,
                openPage = p.authorizationUrl,
            )
        }
    }

    /**
     * Coming back while waiting, with no page left to open, counts as having come
     * back from the sign-in page.
     */
    fun onHubResumed() {
        // A non-null openPage means the page has not been reported opened yet, so resuming then
        // does not count as returning from it.
        val waiting = _ui.value.session as? SessionUi.Waiting ?: return
        if (!waiting.cameBack && _ui.value.openPage == null) {
            _ui.update { it.copy(session = SessionUi.Waiting(waiting.authorizationUrl, cameBack = true)) }
        }
    }

    /** Clears where the last sign-in landed. */
    fun landed() {
        _ui.update { it.copy(landing = null) }
    }

    fun cancelSignIn() {
        // No-op without a pending sign-in; the vault is cleared in the background while the UI
        // turns signed out at once.
        if (pending == null) return
        pending = null
        lapse?.cancel()
        _ui.value = signedOut()
        scope.launch { withContext(io) { vault.clearPending() } }
    }

    /**
     * Handles the sign-in return URI. One that arrives while restoring is kept
     * until restoring is done; one no pending sign-in claims is ignored.
     */
    fun onReturn(uri: String) {
        if (_ui.value.session == SessionUi.Restoring) { early = uri; return }
        // A URI with no pending sign-in is dropped.
        val p = pending ?: return
        scope.launch {
            // Re-checked inside the coroutine, since cancel, lapse or another return may have
            // replaced pending before it ran.
            if (pending !== p) return@launch
            if (!p.expiresAt.isAfter(now())) { lapsed(); return@launch }
            // Checked against the configured return target and the pending state value; a refused
            // URI only shows a problem and leaves the sign-in waiting for a valid return.
            val outcome = ReturnUri.parse(uri, returnTo, p.state)
            val (code, error) = when (outcome) {
                is ReturnUri.Code -> outcome.code to null
                is ReturnUri.ProviderError -> null to outcome.error
                is ReturnUri.Refused -> {
                    _ui.update { it.copy(problem = AccountProblem(AccountProblem.Kind.RETURN_REFUSED, null)) }
                    return@launch
                }
            }
            pending = null
            lapse?.cancel()
            // the pending sign-in is used up from here on, whatever the outcome.
            _ui.update { it.copy(session = SessionUi.Finishing, problem = null, openPage = null) }
            withContext(io) { vault.clearPending() }
            // Exactly one of code and error is non-null, matching the parsed outcome.
            val issued = try {
                withContext(io) { api.finishSignIn(p.state, p.binding, code, error) }
            } catch (e: IOException) {
                // Failure lands the person back on the page that started the sign-in, through
                // landing and from.
                _ui.value = signedOut().copy(problem = AccountProblem.of(e), landing = p.origin, from = p.origin)
                return@launch
            }
            val established = StoredSession(issued.token, issued.expiresAt, issued.idleTimeoutSecs)
            // kept so that a restart stays signed in.
            try {
                withContext(io) { vault.putSession(established) }
            } catch (e: IOException) {
                // the session that could not be kept is ended on the server too.
                try {
                    withContext(io) { api.logout(established.token) }
                } catch (ignored: IOException) {
                }
                _ui.value = signedOut().copy(problem = AccountProblem(AccountProblem.Kind.STORAGE, null), landing = p.origin, from = p.origin)
                return@launch
            }
            session = established
            // A fresh AccountUi, so nothing from the signed-out state carries over.
            _ui.value = AccountUi(
                session = SessionUi.SignedIn(established.expiresAt),
                notice = AccountNotice.SIGNED_IN,
                landing = p.origin,
                from = p.origin,
            )
            refresh()
        }
    }

    fun signOut() {
        val s = session ?: return
        // Blocked while a close is in flight, so the two cannot race over the same session.
        if (_ui.value.closing) return
        session = null
        // stops a refresh still in flight from filling the list again.
        listAsked++
        _ui.value = signedOut().copy(notice = AccountNotice.SIGNED_OUT_LOCAL_ONLY)
        scope.launch {
            withContext(io) { vault.clearSession() }
            // the notice only changes when the server ended the session, or had
            // already ended it (401).
            val ended = try {
                withContext(io) { api.logout(s.token) }
                true
            } catch (problem: ApiProblem) {
                problem.status == 401
            } catch (e: IOException) {
                false
            }
            // Only upgrades the notice if it still reads local-only, leaving any later state
            // alone.
            if (ended) _ui.update {
                if (it.notice == AccountNotice.SIGNED_OUT_LOCAL_ONLY) it.copy(notice = AccountNotice.SIGNED_OUT) else it
            }
        }
    }

    /** Called after the person confirmed closing the account. */
    fun closeByOwnConfirmation() {
        val s = session ?: return
        // Refused while any save or remove is in flight or a close is already running.
        if (_ui.value.closing || _ui.value.changing.isNotEmpty()) return
        _ui.update { it.copy(closing = true, closeProblem = null) }
        scope.launch {
            when (val answer = authed(s) { api.close(it) }) {
                is Answer.Ok -> {
                    session = null
                    listAsked++ // whatever refresh had in flight must not refill the cleared list
                    withContext(io) { vault.clearSession() }
                    _ui.value = signedOut().copy(notice = AccountNotice.ACCOUNT_CLOSED)
                }
                is Answer.Failed -> _ui.update { it.copy(closing = false, closeProblem = answer.problem) }
                is Answer.Ended -> _ui.update { it.copy(closing = false) }
            }
        }
    }

    /**
     * Reloads the saved list from the store; only the latest request may update it.
     */
    fun refresh() {
        val s = session ?: return
        // Each request takes the next number; the answer is applied only if no later request,
        // sign-out or close bumped it since. Example: requests 3 and 4 in flight, 3 answering last
        // is dropped.
        val asked = ++listAsked
        // An already loaded list stays visible while reloading; only a non-ready list shows
        // Loading.
        _ui.update { it.copy(saved = if (it.saved is SavedUi.Ready) it.saved else SavedUi.Loading) }
        scope.launch {
            when (val answer = authed(s) { api.saved(it) }) {
                is Answer.Ok -> if (asked == listAsked) _ui.update {
                    // savedIds mirrors the list's package ids for quick membership checks.
                    it.copy(saved = SavedUi.Ready(answer.value), savedIds = answer.value.mapTo(HashSet()) { app -> app.packageId })
                }
                is Answer.Failed -> if (asked == listAsked) _ui.update { it.copy(saved = SavedUi.Failed(answer.problem)) }
                is Answer.Ended -> Unit
            }
        }
    }

    /** Saves the app for the signed-in account. */
    fun saveByOwnClick(packageId: String) = change(packageId) { s ->
        when (val answer = authed(s) { api.save(it, packageId) }) {
            is Answer.Ok -> {
                // The id is marked saved at once; the refresh then brings the full list.
                _ui.update { it.copy(savedIds = it.savedIds + packageId) }
                refresh()
            }
            is Answer.Failed -> _ui.update { it.copy(actionPackage = packageId, actionProblem = answer.problem) }
            is Answer.Ended -> Unit
        }
    }

    /** Removes the app from the signed-in account's saved list. */
    fun removeByOwnClick(packageId: String) = change(packageId) { s ->
        when (val answer = authed(s) { api.remove(it, packageId) }) {
            is Answer.Ok -> {
                // the row leaves at once; the refetch is what settles it.
                _ui.update {
                    // When the list is not Ready there are no rows to drop, so saved is left as it
                    // is.
                    it.copy(
                        saved = (it.saved as? SavedUi.Ready)?.let { saved -> SavedUi.Ready(saved.items.filterNot { a -> a.packageId == packageId }) } ?: it.saved,
                        savedIds = it.savedIds - packageId,
                    )
                }
                refresh()
            }
            is Answer.Failed -> _ui.update { it.copy(actionPackage = packageId, actionProblem = answer.problem) }
            is Answer.Ended -> Unit
        }
    }

    // Allows one change per package at a time and none during a close; clears the last action
    // problem before starting.
    private fun change(packageId: String, work: suspend (StoredSession) -> Unit) {
        val s = session ?: return
        if (packageId in _ui.value.changing || _ui.value.closing) return
        _ui.update { it.copy(changing = it.changing + packageId, actionPackage = null, actionProblem = null) }
        scope.launch {
            try {
                work(s)
            } finally {
                // Runs even if work throws or is cancelled, so the package never stays stuck as
                // changing.
                _ui.update { it.copy(changing = it.changing - packageId) }
            }
        }
    }

    // The result of an authed call: Ok with the value, Failed with a problem to show, or Ended
    // when the session is gone and the caller must not touch the UI.
    private sealed interface Answer<out T> {
        data class Ok<T>(val value: T) : Answer<T>
        data class Failed(val problem: AccountProblem) : Answer<Nothing>
        data object Ended : Answer<Nothing>
    }
}
