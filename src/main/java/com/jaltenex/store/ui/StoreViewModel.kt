package com.jaltenex.store.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jaltenex.store.BuildConfig
import com.jaltenex.store.account.AccountSetup
import com.jaltenex.store.account.HubSignInGate
import com.jaltenex.store.account.SignInOrigin
import com.jaltenex.store.account.activeAccountWiring
import com.jaltenex.store.data.ApiProblem
import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.CatalogueCategory
import com.jaltenex.store.data.MediaClient
import com.jaltenex.store.data.ProblemKind
import com.jaltenex.store.data.SuspendedApp
import com.jaltenex.store.data.SuspensionWatch
import com.jaltenex.store.install.HubInstall
import com.jaltenex.store.install.HubLocale
import com.jaltenex.store.install.SuspensionCheck
import com.jaltenex.store.install.SystemPrompt
import com.jaltenex.store.install.UpdateCheck
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The tabs to show, in declaration order; Saved only while the account is open. */
fun visibleTabs(accountOpen: Boolean): List<Tab> =
    if (accountOpen) Tab.entries else Tab.entries - Tab.SAVED

/**
 * Drives the store screens: the catalogue, app pages, updates, saved apps and
 * suspension warnings.
 */
class StoreViewModel(app: Application) : AndroidViewModel(app) {
    private var categoriesJob: Job? = null
    private var detailJob: Job? = null
    private var evidenceJob: Job? = null
    private var featuredJob: Job? = null
    private var reportJob: Job? = null
    private var searchJob: Job? = null
    private var suspensionFeed: SuspensionCheck.Fetched? = null
    private var suspensionJob: Job? = null
    var uninstalling: String? = null
    private var updatesJob: Job? = null

    internal val hub = HubInstall.get(app)
    val media: MediaClient get() = hub.media
    val confirm: MutableStateFlow<SystemPrompt?> get() = hub.confirm

    // The account half; null when the sign-in gate does not open it.
    val account: AccountSetup? =
        HubSignInGate.open(HubSignInGate.decide(BuildConfig.HUB_SIGN_IN, BuildConfig.DEV_BUILD), activeAccountWiring, app, viewModelScope)

    val home = MutableStateFlow<HomeState>(HomeState.Loading)
    val query = MutableStateFlow("")

    val selected = MutableStateFlow<CatalogueApp?>(null)

    val tab = MutableStateFlow(Tab.HOME)

    val updates = MutableStateFlow<UpdatesState>(UpdatesState.Checking)

    val categories = MutableStateFlow<List<CatalogueCategory>>(emptyList())
    val category = MutableStateFlow<String?>(null)

    val evidence = MutableStateFlow<EvidenceState>(EvidenceState.Loading)
    val detail = MutableStateFlow<DetailState>(DetailState.Loading)
    /** Apps shown under the open page; empty while they load or when they could not be read. */
    val similar = MutableStateFlow<List<CatalogueApp>>(emptyList())

    /** Featured apps kept on top of the home list; empty until they load. */
    val featured = MutableStateFlow<List<CatalogueApp>>(emptyList())
    /** Stand-in entries for the current search that the loaded page does not already contain. */
    val standInRows = MutableStateFlow<List<CatalogueApp>>(emptyList())
    val report = MutableStateFlow<ReportState>(ReportState.Idle)

    // The install state of the open page, shared eagerly so it keeps following the
    // install after the page is left.
    val install: StateFlow<InstallUi> = combine(selected, hub.screen, hub.stored) { current, screen, stored ->
        selectInstallUi(current, screen, stored)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, InstallUi.Idle)

    /** The name of the app the hub is working on elsewhere, or null. */
    val elsewhere: StateFlow<String?> = combine(selected, hub.screen) { current, screen ->
        val pkg = screen.pkg ?: return@combine null
        // Nothing is reported when the hub is idle or busy with the page already open; that page
        // shows its own install state.
        if (!InstallMapping.isBusy(screen.ui) || pkg == current?.packageId) return@combine null
        hub.memory.title(pkg) ?: pkg
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Installed apps matched against the suspension feed. */
    val suspended = MutableStateFlow<List<SuspendedApp>>(emptyList())

    /** The suspension warning on screen, or null. Opened automatically at most once per
     *  suspension; hub.memory remembers which ones were seen. */
    val warning = MutableStateFlow<SuspendedApp?>(null)

    /** Every installed hash this device has read, by package. */
    val checkedHashes: StateFlow<Map<String, HubInstall.CheckedHash>> get() = hub.checkedHashes

    init {
        // Forget the page left open by an earlier session before the first load.
        hub.forgetPage()
        load()
        // Checked when the store opens, not only on the updates tab.
        checkSuspensions()

        // Sign-in landings are followed only when the account half exists.
        account?.let { setup -> followSignIn(setup) }
    }

    private fun followSignIn(setup: AccountSetup) {
        viewModelScope.launch {
            followSignIn(setup, this@StoreViewModel)
        }
    }

    /** Returns to the screen that was on top when sign-in was asked for. */
    internal fun landOn(origin: SignInOrigin) {
        when (origin) {
            // Selecting the tab again when it is already showing without a page would clear and
            // refresh it for nothing.
            SignInOrigin.Saved -> if (selected.value != null || tab.value != Tab.SAVED) selectTab(Tab.SAVED)
            is SignInOrigin.App ->
                if (selected.value?.packageId != origin.packageId) openByPackage(origin.packageId)
        }
    }

    /** Opens the app with this package id once its detail confirms it; a mismatch or a
     *  failed lookup opens nothing. */
    private fun openByPackage(pkg: String) {
        viewModelScope.launch {
            val shown = try {
                val fetched = askPatiently { hub.listings.detail(pkg) }
                // A detail for another package opens nothing.
                fetched.app.takeIf { it.packageId == pkg }
            } catch (_: IOException) {
                null
            }
            // Check again after the await: a tap made while that was in flight is the one to keep.
            if (shown != null && selected.value?.packageId != pkg) open(shown)
        }
    }

    fun onSignInReturn(uri: String) {
        account?.model?.onReturn(uri)
    }

    private fun loadCategories() {
        categoriesJob?.cancel()
        categoriesJob = viewModelScope.launch {
            categories.value = try {
                // askPatiently already runs the request off the main thread.
                askPatiently { hub.listings.categories() }
            } catch (_: IOException) {
                // The rail is optional; a failure leaves it empty.
                emptyList()
            }
        }
    }

    /** Fetches the featured apps for the home list; a failure leaves the list empty. */
    private fun loadFeatured() {
        featuredJob?.cancel()
        featuredJob = viewModelScope.launch {
            // Fetched without the busy retry; any IOException leaves the list empty.
            featured.value = withContext(Dispatchers.IO) {
                try {
                    hub.listings.featured()
                } catch (_: IOException) {
                    emptyList()
                }
            }
        }
    }

    /** True when this package is one the client shows without a server listing for it. */
    fun isStandIn(pkg: String): Boolean = hub.listings.isStandIn(pkg)

    /** The stand-in label in the requested language, or null when there is no stand-in. */
    fun standInLabel(fa: Boolean): String? = hub.listings.standIn?.label(fa)

    /** Changing the filter runs its own search, exactly like text does. */
    fun pickCategory(c: String?) {
        category.value = c
        load()
    }

    fun loadEvidence() {
        // Does nothing without an open page.
        val pkg = selected.value?.packageId ?: return
        evidenceJob?.cancel()
        evidence.value = EvidenceState.Loading
        evidenceJob = viewModelScope.launch {
            evidence.value = try {
                EvidenceState.Loaded(askPatiently { hub.listings.evidence(pkg) })
            } catch (e: IOException) {
                val problem = e as? ApiProblem
                // The server code is preferred; without one the status is used, e.g. 503 gives
                // "HTTP_503". Non-server failures give null.
                EvidenceState.Unavailable(problem?.let { it.code ?: "HTTP_${it.status}" })
            }
        }
    }

    fun loadDetail() {
        // Does nothing without an open page.
        val app = selected.value ?: return
        val pkg = app.packageId
        detailJob?.cancel()
        detail.value = DetailState.Loading
        // A new page must never show the previous app's neighbours while its own are on the way.
        similar.value = emptyList()
        detailJob = viewModelScope.launch {
            detail.value = try {
                val fresh = askPatiently { hub.listings.detail(pkg) }
                // Swap in the listing's own app; a body for another package is rejected.
                if (fresh.app.packageId != pkg) throw IOException("detail for another app")
                // Only while the same page is open; a late answer must not reselect an app the
                // user left.
                if (selected.value?.packageId == pkg) selected.value = fresh.app
                DetailState.Loaded(fresh)
            } catch (e: IOException) {
                val problem = e as? ApiProblem
                DetailState.Unavailable(problem?.let { it.code ?: "HTTP_${it.status}" })
            }
            // Loaded after the detail; a failure leaves the section empty.
            similar.value = try {
                // Uses the app as it was when the page opened, not the refreshed listing.
                withContext(Dispatchers.IO) { hub.listings.similar(app.packageId) }
            } catch (_: IOException) {
                emptyList()
            }
        }
    }

    /** Runs [ask] off the main thread, waiting and retrying while the server reports itself
     *  busy and the retry budget allows; any other problem is thrown at once. */
    private suspend fun <T> askPatiently(ask: () -> T): T {
        val budget = BusyBudget()
        while (true) {
            try {
                return withContext(Dispatchers.IO) { ask() }
            } catch (problem: ApiProblem) {
                // Only a busy answer is retried; any other problem, and any IOException that is
                // not an ApiProblem, leaves at once.
                if (InstallMapping.forProblem(problem.status, problem.code).why != Block.BUSY) throw problem
                // A null from the budget means retries are spent, so the last busy problem is
                // thrown to the caller.
                val wait = budget.next(problem.retryAfterSeconds) ?: throw problem
                // The wait is in seconds: a wait of 3 sleeps 3000 ms before asking again.
                delay(wait * 1000)
            }
        }
    }

    fun load(append: Boolean = false) {
        searchJob?.cancel()
        // Captured before the state is set to Loading below, so an append still knows the loaded
        // list and cursor.
        val existing = (home.value as? HomeState.Loaded)
        val q = query.value.trim()
        // An append keeps the loaded list on screen while the next page arrives.
        if (!append) home.value = HomeState.Loading
        // The rails are fetched again only while empty, so a search does not reload them once they
        // are in.
        if (!append && categories.value.isEmpty()) loadCategories()
        if (!append && featured.value.isEmpty()) loadFeatured()
        // The filter is read now, so the search uses the category chosen at the time of the call.
        val cat = category.value
        searchJob = viewModelScope.launch {
            home.value = try {
                val page = askPatiently {
                    // An append with no loaded page falls back to the first page (null cursor).
                    hub.listings.list(q, if (append && existing != null) existing.cursor else null, cat)
                }
                HomeState.Loaded(
                    apps = (if (append) existing?.apps.orEmpty() else emptyList()) + page.items,
                    cursor = page.nextCursor,
                )
            } catch (e: IOException) {
                val problem = e as? ApiProblem
                val busy = problem != null &&
                    InstallMapping.forProblem(problem.status, problem.code).why == Block.BUSY
                InstallMapping.afterLoadFailure(
                    existing,
                    append,
                    problem?.let { it.code ?: "HTTP_${it.status}" },
                    busy,
                )
            }
            // Stand-in rows are computed from what the page actually contained, so an app
            // already listed there is not shown twice.
            val shown = (home.value as? HomeState.Loaded)?.apps.orEmpty()
                .mapTo(HashSet()) { it.packageId }
            standInRows.value = withContext(Dispatchers.IO) { hub.listings.standInRows(q, cat, shown) }
        }
    }

    fun search(text: String) {
        query.value = text
        load()
    }

    /**
     * Reads the suspension feed, unless a read is already running, and matches it against
     * the installed apps. A feed that cannot be read is logged and left alone; an empty
     * answer clears the list and the open warning.
     */
    fun checkSuspensions() {
        // Unlike the other loads, a running read is kept rather than cancelled, so repeated calls
        // share one request.
        if (suspensionJob?.isActive == true) return
        suspensionJob = viewModelScope.launch {
            val fetched = try {
                askPatiently { SuspensionCheck.fetch(getApplication<Application>()) }
            } catch (e: IOException) {
                Log.w("JaltenexSuspensions", "suspension feed not read", e)
                // On a failed read the previous list, warning and feed stay as they were.
                return@launch
            }
            if (fetched == null) {
                suspended.value = emptyList()
                warning.value = null
                return@launch
            }
            suspensionFeed = fetched
            // Only a fresh read may open a warning by itself; rematches after resume or uninstall
            // pass false.
            rematch(true)
        }
    }

    /** Matches the last read feed against the installed apps again, without opening a warning. */
    fun rematchSuspensions() {
        // Nothing to match until a feed has been read once.
        if (suspensionFeed != null) {
            viewModelScope.launch { rematch(false) }
        }
    }

    private suspend fun rematch(autoOpen: Boolean) {
        val feed = suspensionFeed ?: return
        val found = withContext(Dispatchers.IO) { SuspensionCheck.match(getApplication<Application>(), feed) }
        suspended.value = found
        // Keep the open warning only while its app is still suspended.
        warning.value = warning.value?.let { current -> found.find { it.key == current.key } }
        // A warning never opens by itself over an app page or over another warning.
        if (autoOpen && warning.value == null && selected.value == null) {
            val first = SuspensionWatch.firstUnseen(found, hub.memory.seenSuspensions())
            if (first != null) openWarning(first)
        }
    }

    /** Shows the warning for one suspension and records it as seen. */
    fun openWarning(s: SuspendedApp) {
        // Marked seen before showing, so a later read does not open the same warning again.
        hub.memory.markSuspensionSeen(s.key)
        warning.value = s
    }

    /** Closes the warning. */
    fun closeWarning() {
        warning.value = null
    }

    /**
     * Called when a package was removed: its update is hidden, its warning closed and the
     * suspensions matched again.
     */
    fun onUninstalled(pkg: String) {
        // The hide is stored, so the removed app's update stays out of later lists.
        hub.memory.hideUpdate(pkg)
        if (warning.value?.packageId == pkg) warning.value = null
        rematchSuspensions()
    }

    fun selectTab(t: Tab) {
        // Switching tabs must never leave a detail page on screen.
        warning.value = null
        hub.showPage(null)
        selected.value = null
        tab.value = t
        // The updates tab refreshes both updates and suspensions each time it is selected.
        if (t == Tab.UPDATES) {
            checkUpdates()
            checkSuspensions()
        }
        if (t == Tab.SAVED) account?.model?.refresh()
    }

    fun checkUpdates() {
        updatesJob?.cancel()
        updates.value = UpdatesState.Checking
        updatesJob = viewModelScope.launch {
            updates.value = try {
                val result = askPatiently { UpdateCheck.run(getApplication<Application>(), false) }
                UpdatesState.Ready(result.updates, hub.memory.lastUpdateCheck(), result.complete)
            } catch (e: IOException) {
                val problem = e as? ApiProblem
                val busy = problem != null &&
                    InstallMapping.forProblem(problem.status, problem.code).why == Block.BUSY
                UpdatesState.Error(problem?.let { it.code ?: "HTTP_${it.status}" }, busy)
            } catch (e: CancellationException) {
                throw e
            } catch (_: RuntimeException) {
                // Any other runtime failure is a failed check too.
                UpdatesState.Error(null, false)
            }
        }
    }

    fun hideUpdate(pkg: String) {
        hub.memory.hideUpdate(pkg)
        // The hide is stored even when no update list is on screen; the list is then filtered in
        // place.
        val current = (updates.value as? UpdatesState.Ready) ?: return
        updates.value = current.copy(updates = current.updates.filterNot { it.app.packageId == pkg })
    }

    fun open(a: CatalogueApp) {
        warning.value = null
        hub.showPage(a.packageId)
        selected.value = a
        // A stale report result must not greet the next app.
        resetReport()
        loadDetail()
        loadEvidence()
    }

    /**
     * Sends a problem report about the open app. The outcome is applied only while its
     * app is still selected.
     */
    fun reportProblem(kind: ProblemKind, detail: String?) {
        val app = selected.value ?: return
        // A repeat tap while a report is sending is ignored.
        if (report.value is ReportState.Sending) return
        report.value = ReportState.Sending
        reportJob = viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) { hub.listings.reportProblem(app.packageId, kind, detail) }
            // A result for an app that is no longer open is dropped.
            if (selected.value?.packageId == app.packageId) {
                report.value = ReportState.Done(outcome)
            }
        }
    }

    /** Cancels any send and returns the report to idle. */
    fun resetReport() {
        reportJob?.cancel()
        report.value = ReportState.Idle
    }

    fun openAndInstall(a: CatalogueApp) {
        open(a)
        // The page is opened first, so the install state follows the app being installed.
        startInstall(a)
    }

    fun close() {
        evidenceJob?.cancel()
        detailJob?.cancel()
        resetReport()
        hub.showPage(null)
        selected.value = null
        // Going back to the updates tab from a page re-runs the check.
        if (tab.value == Tab.UPDATES) checkUpdates()
    }

    /** The user's own stop: halts the current download. */
    fun stopDownload() {
        hub.flow.stop()
    }

    /** The system install confirmation could not be shown. */
    fun onConfirmationFailed() {
        hub.flow.confirmationFailed()
    }

    /** The system settings screen for installing from this source could not be opened,
     *  reported for the app the user is looking at. */
    fun onSettingsFailed() {
        selected.value?.let { hub.settingsFailed(it.packageId) }
    }

    /**
     * The user came back to the app, usually from a settings screen opened for it. A
     * permission switched on over there arrives without another tap, so the install it
     * guards goes on by itself.
     */
    fun onResumed() {
        // Up top, so the early return below (no page open) cannot skip it.
        rematchSuspensions()
        val current = selected.value ?: return
        // Rebuild the open page's card from the persisted record before anything acts.
        hub.showStored(current.packageId)
        // A failure to ask counts as no permission.
        val canInstall = runCatching {
            getApplication<Application>().packageManager.canRequestPackageInstalls()
        }.getOrDefault(false)
        // The live screen counts only when it belongs to this page.
        val shown = hub.screen.value.takeIf { it.pkg == current.packageId }?.ui
            // No live screen for this page: fall back to the stored one.
            ?: hub.stored.value?.takeIf { it.pkg == current.packageId }?.ui
        // The install goes on only when it was waiting for the permission and the permission is
        // now granted.
        if (shown == InstallUi.NeedsPermission && canInstall) startInstall(current)
    }

    fun startInstall(a: CatalogueApp) {
        // Any language tag other than "fa" uses the plain title; a missing Persian title falls
        // back to it too.
        val fa = HubLocale.tag(getApplication<Application>()) == "fa"
        hub.start(a.packageId, if (fa) a.titleFa ?: a.title else a.title)
    }
}
