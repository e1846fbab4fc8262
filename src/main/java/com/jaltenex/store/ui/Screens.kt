/*
 * Builds the store's Compose interface, from the theme root down to the home list, the updates
 * screen, the app detail page and the install panel. StoreApp derives typography and a palette
 * from the UI language and the system dark setting. It provides LocalPalette and LocalMedia and
 * then hands off to storeAppContent, which shows exactly one screen: a pending warning first, then
 * a selected app, then the active tab. Screens read StoreViewModel flows through collectAsState
 * and send user actions back as model calls, so the model owns all state apart from the detail
 * page's report-dialog flag. isFa drives the font, line height, digit conversion, calendar and
 * title choice throughout, and LocalPalette supplies the brand colours that the buttons, badges
 * and tabs read at composition time.
 */
package com.jaltenex.store.ui

import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenex.store.R
import com.jaltenex.store.account.SignInIntent
import com.jaltenex.store.account.SignInLang
import com.jaltenex.store.account.SignInOrigin
import com.jaltenex.store.core.activeTrust
import com.jaltenex.store.core.localDigits
import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.AvailableUpdate
import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.CatalogueCategory
import com.jaltenex.store.data.SuspendedApp
import java.time.Instant
import java.util.Date
import kotlin.text.take

/**
 * Static composition local: when a new palette is provided, the whole subtree under the provider
 * recomposes. Any read outside StoreApp's provider gets HubTokens.Light.
 */
val LocalPalette: ProvidableCompositionLocal<HubPalette> = staticCompositionLocalOf { HubTokens.Light }

/** Token-derived Material scheme, mapped from the palette. */
fun HubPalette.scheme(dark: Boolean): ColorScheme {
    // Starting from Material's own dark or light scheme keeps every role not overridden below at
    // that mode's defaults, so tertiary and container colours still match the mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Background and surface both take bgPrimary, so Surface-based containers blend with the page.
    // onSurfaceVariant takes textTertiary, which is the muted colour the captions and meta lines
    // in this file rely on.
    return base.copy(
        primary = Color(brandSolid), onPrimary = Color(textWhite),
        background = Color(bgPrimary), onBackground = Color(textPrimary),
        surface = Color(bgPrimary), onSurface = Color(textPrimary),
        surfaceVariant = Color(bgSecondary), onSurfaceVariant = Color(textTertiary),
        error = Color(error), outline = Color(inputBorder), outlineVariant = Color(borderSecondary),
    )
}

/** Text-style link button in the brand badge colour. */
@Composable
fun LinkButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The content colour is read from LocalPalette on each composition, so it follows the light or
    // dark palette that StoreApp provides. Callers supply the label through the RowScope content
    // slot.
    TextButton(
        onClick = onClick, modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = Color(LocalPalette.current.badgeBrandText)),
        content = content,
    )
}

/** Outlined secondary action button. */
@Composable
fun SecondaryButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Same shape as LinkButton, but the content colour comes from textSecondary, and the outline
    // colour comes from the Material scheme's outline role, which maps to inputBorder.
    OutlinedButton(
        onClick = onClick, modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(LocalPalette.current.textSecondary)),
        content = content,
    )
}

/** Inside Persian sentences, isolates the run so it keeps its own base direction. */
fun String.isolated(): String = "\u2068$this\u2069"

/** Shortens long identifiers to their head and tail. */
private fun String.shortened(): String = if (length > 16) take(8) + "\u2026" + takeLast(4) else this

/** True when the UI locale is Persian. */
@Composable
fun isFa(): Boolean = LocalConfiguration.current.locales[0].language == "fa"

/** Localised size label, in KB or MB. */
@Composable
fun sizeText(bytes: Long): String {
    // sizeAmount is expected to return a kb flag and an amount string. The flag picks the
    // resource, and the amount goes through localDigits with the current language flag before it
    // is formatted in.
    val amount = sizeAmount(bytes)
    // Exactly one placeholder is filled: the converted amount. Whether the unit is KB or MB comes
    // only from the resource chosen.
    return stringResource(
        if (amount.kb) R.string.size_kb else R.string.size_mb,
        amount.amount.localDigits(isFa()),
    )
}

/**
 * Root composable that the host calls. Its callbacks pass through unchanged to storeAppContent,
 * and onUninstall and onAppInfo default to no-ops when the host offers no such actions.
 */
@Composable
fun StoreApp(
    vm: StoreViewModel,
    toggleLanguage: () -> Unit,
    granted: Boolean,
    askNotify: () -> Unit,
    openSettings: () -> Unit,
    onUninstall: (String) -> Unit = {},
    onAppInfo: (String) -> Unit = {},
) {
    // Persian text gets a taller line height and its own font family.
    val lineHeight = if (isFa()) 1.7f else 1.5f
    // HubType.vazirmatn is used only for Persian. Other languages keep the platform default
    // family.
    val family = if (isFa()) HubType.vazirmatn else FontFamily.Default
    // Each style's line height is its size times the factor: 16 sp gives 27.2 sp in Persian and 24
    // sp otherwise, and 12 sp gives 20.4 sp or 18 sp.
    fun st(size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = family,
        lineHeight = (size * lineHeight).sp,
    )
    // Only six roles are set through st. withFamily then copies the family into all fifteen roles,
    // so roles left at Material defaults (labelMedium, for example) also use the Persian font.
    val typography = Typography(
        titleLarge = st(20, FontWeight.SemiBold),
        titleMedium = st(16, FontWeight.SemiBold),
        bodyLarge = st(16),
        bodyMedium = st(14),
        bodySmall = st(12),
        labelLarge = st(16, FontWeight.SemiBold),
    ).withFamily(family)
    // Follows the system setting at composition. A change in the system theme recomposes with the
    // other palette.
    val dark = isSystemInDarkTheme()
    val palette = if (dark) HubTokens.Dark else HubTokens.Light
    // LocalMedia carries vm.media. AppTile and DetailBody read it, and when it is null they fall
    // back to letter tiles and skip screenshots.
    CompositionLocalProvider(LocalPalette provides palette, LocalMedia provides vm.media) {
        // The scheme comes from the same palette that was just provided, so Material components
        // and palette reads agree on colours.
        MaterialTheme(colorScheme = palette.scheme(dark), typography = typography) {
            // Surface paints the background role across the whole window, beneath the safe-drawing
            // padding applied inside.
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Arguments are positional, and their order differs from StoreApp's parameter
                // order, so reordering either signature needs care here.
                storeAppContent(vm, palette, onUninstall, onAppInfo, openSettings, granted, askNotify, toggleLanguage)
            }
        }
    }
}

/** The bottom tab bar; the selected tab's label uses the palette's brand text colour. */
@Composable
private fun BottomNav(tab: Tab, tabs: List<Tab>, onSelect: (Tab) -> Unit) {
    // The divider sits above the tab row, separating it from the screen content.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // selectableGroup lets accessibility services announce the tabs as one group, each with its
    // position.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
    ) {
        // getValue throws for a tab that is missing from this map, so every Tab that visibleTabs
        // can return needs an entry here.
        val labels = mapOf(
            Tab.HOME to R.string.tab_home,
            Tab.SEARCH to R.string.tab_search,
            Tab.UPDATES to R.string.tab_updates,
            Tab.SAVED to R.string.tab_saved,
        )
        // The list comes from visibleTabs, and its order is the left-to-right (or right-to-left)
        // order on screen.
        tabs.forEach { t ->
            val label = labels.getValue(t)
            // Only one tab matches at a time, because tab is a single value.
            val selected = t == tab
            // weight(1f) gives each tab an equal share of the width. The test tag comes from the
            // enum name, so Tab.UPDATES becomes "tab_updates".
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .testTag("tab_${t.name.lowercase()}")
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { onSelect(t) },
                    )
                    .padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Selection is shown by both colour and weight, so it does not depend on colour
                // alone.
                Text(
                    stringResource(label),
                    color = if (selected) Color(LocalPalette.current.badgeBrandText) else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** Screen header bar: title marked as a heading, an optional trailing action, and a divider. */
@Composable
fun Header(
    title: String,
    action: @Composable () -> Unit = {},
) {
    // The title takes weight(1f), so the action is pushed to the trailing edge and keeps its
    // natural width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The heading semantics let screen readers jump between screen titles.
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        // The default action is an empty lambda, so headers without one lay out the title alone.
        action()
    }
    // The divider spans the full width because it is outside the padded Row.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

// The HomeScreen composable: it collects the store state, lays out the search field, the
// language button and the app list, and focuses the search field when asked.
@Composable
private fun HomeScreen(model: StoreViewModel, title: String, onLanguageClick: () -> Unit, autoFocus: Boolean) {
    // The flows are collected as State objects and passed on whole, so their values are read
    // inside the list's content lambda rather than here.
    val home = model.home.collectAsState()
    val query = model.query.collectAsState()
    val categories = model.categories.collectAsState()
    val category = model.category.collectAsState()
    val featured = model.featured.collectAsState()
    val standIn = model.standInRows.collectAsState()
    val fa = isFa()
    // The remembered requester stays attached to the same text field across recompositions.
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when it enters composition, after the focusRequester modifier
    // below is attached. Later recompositions do not request focus again.
    if (autoFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column {
        // The language button is at least 48dp tall and calls onLanguageClick directly. What
        // switching does is up to the caller.
        Header(title) { LinkButton(onClick = onLanguageClick, modifier = Modifier.heightIn(min = 48.dp).testTag("language")) { Text(stringResource(R.string.language_switch)) } }
        // The field always shows the model's query. Each edit goes to model.search, and the text
        // changes only when the query flow emits it back.
        OutlinedTextField(
            value = query.value,
            onValueChange = remember(model) { model::search },
            singleLine = true,
            placeholder = { Text(stringResource(R.string.search_hint)) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .focusRequester(focusRequester)
                .testTag("search"),
            shape = RoundedCornerShape(8.dp),
        )
        // One padded, full-width modifier is shared by the loading, error and empty blocks.
        val pad = Modifier.fillMaxWidth().padding(24.dp)
        // weight(1f) gives the list whatever height remains below the header and the search field.
        LazyColumn(Modifier.weight(1f).testTag("apps"), content = { homeListContent(model, fa, query, category, featured, categories, home, pad, standIn) })
    }
}

private fun LazyListScope.homeListContent(
    model: StoreViewModel,
    fa: Boolean,
    query: State<String>,
    category: State<String?>,
    featured: State<List<CatalogueApp>>,
    categories: State<List<CatalogueCategory>>,
    homeState: State<HomeState>,
    modifier: Modifier,
    standInApps: State<List<CatalogueApp>>,
) {
    // Only the unfiltered catalogue gets the featured row and the first-party set.
    val blankQuery = query.value.isBlank() && category.value == null
    // Kept as a set because every row checks membership. When this is empty, no row is marked
    // first-party by it.
    val blankCatalogue =
        // Package ids of the first-party apps; empty when a search or a category is active.
        if (blankQuery) featured.value.filter { it.firstParty }.mapTo(HashSet()) { it.packageId } else emptySet()
    // Only the first featured app is shown, as a single keyed item.
    if (blankQuery) {
        // An empty featured list adds no featured item.
        featured.value.firstOrNull()?.let { app -> item(key = "featured") { featuredAppItem(app, model, fa) } }
    }
    // The pills are shown in every state, including loading and error, so the category can be
    // changed at any time.
    item(key = "categories") { categoryPillsItem(model, categories, category) }
    // A fixed key keeps the heading item in place when the state block below changes.
    item(key = "heading") {
        // categoryLabel receives the selected category and the language flag. With no category
        // selected, the catalogue heading resource is used.
        Text(
            // Name the list you are looking at: the chosen category's label, or the catalogue heading.
            text = category.value?.let { categoryLabel(it, fa) } ?: stringResource(R.string.catalogue_heading),
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp, end = 16.dp)
                .semantics { heading() }
                .testTag("list_heading"),
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // Only one of the three state blocks is emitted, so loading, error and loaded content never
    // appear together.
    when (val state = homeState.value) {
        // The item keyed "loading" is replaced outright by the error or loaded items once the
        // state changes.
        HomeState.Loading -> item(key = "loading") {
            Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                // No determinate total to report.
                CircularProgressIndicator()
                // The text sits 12dp under the spinner, inside the shared padded column.
                Text(stringResource(R.string.loading), modifier = Modifier.padding(top = 12.dp))
            }
        }

        // Offline and busy are told apart: each has its own title, body and test tag.
        is HomeState.Error -> item(key = "error") {
            // busy picks between the busy and offline strings for both the title and the body, and
            // also picks the test tag.
            val busy = state.busy
            Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                // Announced politely, as a live region.
                Text(
                    text = stringResource(if (busy) R.string.busy_title else R.string.offline_title),
                    modifier = Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag(if (busy) "home_busy" else "home_offline"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The body uses the muted colour, so the title stands out as the main message.
                Text(
                    text = stringResource(if (busy) R.string.busy_list_body else R.string.offline_body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The error code is shown only when there is one.
                if (state.code != null) Text(
                    stringResource(R.string.error_code, state.code.isolated()),
                    style = MaterialTheme.typography.bodySmall,
                )

                // Retry calls model.load() with no argument, unlike the load-more button below,
                // which passes true.
                SecondaryButton(
                    onClick = { model.load() },
                    modifier = Modifier.padding(top = 12.dp).heightIn(min = 48.dp).testTag("retry_home"),
                ) { Text(stringResource(R.string.retry)) }
            }
        }

        is HomeState.Loaded -> {
            // An empty loaded list gets one "empty" item and no load-more item, even if a cursor
            // is set.
            if (state.apps.isEmpty()) item(key = "empty") {
                // Say so rather than show nothing.
                Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The text is centred through the shared padded column.
                    Text(stringResource(R.string.empty))
                }
            } else {
                // Rows are keyed by packageId. The badge flag also counts membership in
                // blankCatalogue: on the unfiltered list, a row whose own firstParty is false
                // still gets the badge when the featured copy of that package is first-party. With
                // a search or category active, only the row's own flag counts.
                items(state.apps, key = { it.packageId }) { app ->
                    HubAppRow(app, { model.open(app) }, { model.openAndInstall(app) }, app.firstParty || app.packageId in blankCatalogue)
                }
                // A non-null cursor adds the load-more item after the rows. A null cursor ends the
                // list there.
                if (state.cursor != null) item(key = "more") {
                    // The rows on screen stay; a failed append only adds a line above the button.
                    if (state.appendFailed) Text(
                        stringResource(R.string.load_more_failed),
                        modifier = Modifier.padding(horizontal = 16.dp).testTag("load_more_failed"),
                        color = MaterialTheme.colorScheme.error,
                    )

                    // 48dp tall and the whole width, so it is an easy touch target.
                    LinkButton(
                        onClick = { model.load(true) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.load_more)) }
                }
            }
        }
    }

    // Stand-in rows come after the catalogue, under their note.
    val standInList = standInApps.value
    val standInLabelText = model.standInLabel(fa)
    if (standInList.isNotEmpty() && standInLabelText != null) {
        // The note uses a fixed key and gets 16dp top padding to separate it from the catalogue
        // above.
        item(key = "standin_note") {
            // StandInNote receives the label text and its own padding and tag.
            StandInNote(
                standInLabelText,
                Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp).testTag("standin_note"),
            )
        }
        // The "standin:" prefix keeps these keys distinct from the catalogue rows' plain package
        // keys, since LazyColumn keys must be unique and the same package could appear in both.
        items(standInList, key = { "standin:${it.packageId}" }) { app ->
            HubAppRow(app, { model.open(app) }, { model.openAndInstall(app) }, app.firstParty || app.packageId in blankCatalogue)
        }
    }
}

@Composable
private fun LazyItemScope.featuredAppItem(
    app: CatalogueApp,
    model: StoreViewModel,
    fa: Boolean,
) {
    // The label is computed once and used only when isStandIn also holds. Otherwise host is null.
    val label = model.standInLabel(fa)
    // Both open and install capture this app, so the card needs no access to the model.
    FeaturedCard(
        app = app,
        host = if (label != null && model.isStandIn(app.packageId)) label else null,
        open = { model.open(app) },
        install = { model.openAndInstall(app) },
    )
}

/**
 * Reads the two states here, inside the item, so a change in categories or in the selection
 * recomposes only this item.
 */
@Composable
private fun LazyItemScope.categoryPillsItem(
    model: StoreViewModel,
    categories: State<List<CatalogueCategory>>,
    selected: State<String?>,
) {
    // pick goes straight to model.pickCategory. The selected value is null when no category is
    // active.
    CategoryPills(
        categories = categories.value,
        selected = selected.value,
        pick = model::pickCategory,
    )
}

/** Formats [at] for display, using the Persian calendar when the UI is in Farsi. */
@Composable
fun checkedAtText(at: Instant): String {
    // The language flag is read once, so the same value drives both the remember key and the
    // branch.
    val fa = isFa()
    // The formatted string is recomputed only when the instant or the language changes. Both
    // formatters use the device's default time zone.
    return remember(at, fa) {
        // In Persian the pattern uses slashes and the ICU Persian calendar, so the year, month and
        // day are Persian calendar fields.
        if (fa) {
            // The Persian calendar is requested explicitly through the locale keyword.
            SimpleDateFormat(
                "yyyy/MM/dd HH:mm",
                ULocale("fa_IR@calendar=persian"),
            ).format(Date.from(at))
        } else {
            // ULocale.ENGLISH fixes the Gregorian calendar and ASCII digits, whatever the device
            // locale.
            SimpleDateFormat("yyyy-MM-dd HH:mm", ULocale.ENGLISH).format(Date.from(at))
        }
    }
}

/**
 * Stateless updates screen: the state and every action arrive as parameters, so UpdatesScreen
 * binds it to the model, and it can be composed with any state. suspended and onSuspendedClick
 * default to empty and no-op.
 */
@Composable
fun UpdatesContent(
    state: UpdatesState,
    notifyEnabled: Boolean,
    askNotify: () -> Unit,
    retry: () -> Unit,
    open: (CatalogueApp) -> Unit,
    hide: (String) -> Unit,
    suspended: List<SuspendedApp> = emptyList(),
    onSuspendedClick: (SuspendedApp) -> Unit = {},
) {
    // The header sits above every state, and each branch below fills the rest.
    Column(Modifier.fillMaxSize()) {
        // The title reuses the updates tab label.
        Header(stringResource(R.string.tab_updates))

        // Shown in every state: the suspended rows and, while
        // notifications are off, the offer to enable them.
        @Composable
        fun SuspendedSection() {
            // SuspendedRows receives the list and the click handler. With an empty list, the only
            // other content here is the offer, and only when notifications are off.
            SuspendedRows(suspended, onSuspendedClick)
            // notifyEnabled comes from the host's granted flag. The offer disappears once it is
            // true.
            if (!notifyEnabled) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(16.dp)
                        .testTag("notify_offer"),
                ) {
                    // The body text explains the offer, and the button below acts on it.
                    Text(
                        stringResource(R.string.notify_offer_body),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // askNotify is passed as given. What it requests is up to the host.
                    LinkButton(
                        onClick = askNotify,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("notify_allow"),
                    ) { Text(stringResource(R.string.notify_offer_action)) }
                }
            }
        }
        // Exactly one state branch is shown, and each begins with the suspended section.
        when (state) {
            // Centered stacks the section, spinner and text vertically and centres them.
            UpdatesState.Checking -> Centered {
                SuspendedSection()
                CircularProgressIndicator()
                Text(
                    stringResource(R.string.updates_checking),
                    // Announced politely by screen readers.
                    Modifier
                        .padding(top = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            is UpdatesState.Error -> Centered {
                // The suspended rows stay visible even when the update check failed.
                SuspendedSection()
                // The busy flag picks the title here and the body below, in the same way as the
                // home error block.
                Text(
                    stringResource(
                        if (state.busy) {
                            R.string.busy_title
                        } else {
                            R.string.offline_title
                        },
                    ),
                    Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag("updates_error"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The body is muted so the title carries the message.
                Text(
                    stringResource(
                        if (state.busy) {
                            R.string.busy_list_body
                        } else {
                            R.string.offline_body
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The error's code, when present, is shown to the user.
                state.code?.let {
                    // The code is isolated so that, inside a Persian sentence, it keeps its own
                    // direction.
                    Text(
                        stringResource(R.string.error_code, it.isolated()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // retry is passed positionally as onClick. UpdatesScreen wires it to both checks.
                SecondaryButton(
                    retry,
                    Modifier.padding(top = 12.dp).heightIn(min = 48.dp).testTag("retry_updates"),
                ) { Text(stringResource(R.string.retry)) }
            }
            is UpdatesState.Ready -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                // In the ready state the section scrolls with the list rather than being centred.
                SuspendedSection()
                // When the comparison last ran.
                @Composable
                fun CheckedAt() {
                    // A null checkedAt shows no line at all.
                    state.checkedAt?.let {
                        // checkedAtText formats the instant per language and is remembered per
                        // instant and language.
                        Text(
                            stringResource(
                                R.string.updates_last_check,
                                checkedAtText(it),
                            ),
                            Modifier.padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // With no updates, complete decides between the "none" and "partial" messages, and
                // the test tag follows the same choice.
                if (state.updates.isEmpty()) {
                    Text(
                        stringResource(
                            if (state.complete) {
                                R.string.updates_none
                            } else {
                                R.string.updates_partial
                            },
                        ),
                        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp).testTag(
                            if (state.complete) "updates_empty" else "updates_partial",
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The check time follows the message, so the reason is read first.
                    CheckedAt()
                } else {
                    // Only spacing is added here. The list has no title of its own.
                    Spacer(Modifier.height(8.dp))
                    // The check time leads the list when updates exist.
                    CheckedAt()
                    // An incomplete comparison is still flagged when some updates were found, so
                    // the list is not taken as exhaustive.
                    if (!state.complete) {
                        Text(
                            stringResource(R.string.updates_partial),
                            Modifier.padding(16.dp).testTag("updates_partial"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The source note precedes the rows in small, muted text.
                    Text(
                        stringResource(R.string.updates_source),
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A plain loop inside the scrolling column, not a lazy list, so every row is
                    // composed at once.
                    for (update in state.updates) {
                        // Tapping the row opens the app itself, not the update record.
                        UpdateRow(update) { open(update.app) }
                        // Per-update hide button, described with the app's name.
                        val hideName = stringResource(
                            R.string.update_hide_named,
                            update.app.displayTitle().isolated(),
                        )
                        // Hide passes only the package id. The tag hide_<package> and the named
                        // description tell the buttons apart, while each button shows the same
                        // short label.
                        LinkButton(
                            onClick = { hide(update.app.packageId) },
                            modifier = Modifier
                                .padding(horizontal = 8.dp)
                                .heightIn(min = 48.dp)
                                .testTag("hide_${update.app.packageId}")
                                .semantics { contentDescription = hideName },
                        ) { Text(stringResource(R.string.update_hide)) }
                    }
                }
            }
        }
    }
}

/**
 * Binds UpdatesContent to the model: both lists are collected, and retry reruns the update check
 * and then the suspension check.
 */
@Composable
private fun UpdatesScreen(model: StoreViewModel, notifyEnabled: Boolean, askNotify: () -> Unit) {
    // The delegated states are read here, so this screen recomposes on each emission.
    val tracked by model.updates.collectAsState()
    // The suspended list passes through to the section shown in every state.
    val suspended by model.suspended.collectAsState()
    // Arguments are positional. openWarning receives the tapped suspended app.
    UpdatesContent(
        tracked, notifyEnabled, askNotify, { model.checkUpdates(); model.checkSuspensions() },
        model::open, model::hideUpdate, suspended, model::openWarning,
    )
}

/**
 * An update row is an AppRow whose caption shows the version and size plus a badge. Its tag is
 * update_<package> so it does not clash with home rows.
 */
@Composable
private fun UpdateRow(u: AvailableUpdate, onClick: () -> Unit) {
    // onClick arrives from UpdatesContent already bound to open the app.
    AppRow(u.app, "update_${u.app.packageId}", onClick) {
        // A missing size becomes an empty string, so the resource still gets both arguments.
        Text(
            stringResource(
                R.string.version_size,
                u.app.versionName.versionDigits(isFa()).isolated(),
                u.app.sizeBytes?.let { sizeText(it) }.orEmpty(),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        // The badge sits under the meta line, in the caption column.
        BrandBadge(stringResource(R.string.update_available))
    }
}

/**
 * Pill-shaped label in the palette's brand badge colours.
 */
@Composable
private fun BrandBadge(label: String) {
    // The palette is read once for all three colours.
    val p = LocalPalette.current
    // The modifier order matters: the top padding sits outside the pill, the background and border
    // draw the pill, and the inner padding spaces the text. The 9999dp radius is clamped to half
    // the height, which rounds the ends fully.
    Text(
        label, color = Color(p.badgeBrandText), style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 4.dp)
            .background(Color(p.badgeBrandBg), RoundedCornerShape(9999.dp))
            .border(1.dp, Color(p.badgeBrandBorder), RoundedCornerShape(9999.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Centres its content and makes it scroll, so long error text stays reachable on small screens.
 */
@Composable
fun Centered(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after the scroll modifier, so it is part of the scrolling content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) { content() }
}

// Uses the Persian title when the UI is Persian and one exists, otherwise the default title.
@Composable
fun CatalogueApp.displayTitle(): String = (if (isFa()) titleFa else null) ?: title

/**
 * App tile: the app's icon clipped to a rounded square, with the brand-initial
 * letter square as the fallback when no media client or icon is available.
 */
@Composable
fun AppTile(app: CatalogueApp, size: Int) {
    // Fallback letter square. Its own semantics are cleared, so the initial
    // letter is not announced alongside the row's title.
    val fallbackTile: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(size.dp)
                .background(
                    MaterialTheme.colorScheme.primary,
                    RoundedCornerShape(12.dp)
                )
                .clearAndSetSemantics { }
                .testTag("tile_${app.packageId}"),
            contentAlignment = Alignment.Center
        ) {
            // take(1) gives the first character of the displayed title, or an empty string for an
            // empty title.
            Text(
                text = app.displayTitle().take(1),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
    // A null media client always leads to the letter square.
    val media = LocalMedia.current
    // Both a media client and an icon digest are required, because CatalogueImage is given the
    // digest as well as the package.
    if (media != null && app.iconSha256 != null) {
        // The density converts the tile's dp size to pixels for decoding.
        val density = LocalDensity.current
        // Decode at the tile's physical pixel size.
        val px = with(density) { size.dp.roundToPx() }
        // CatalogueImage receives the same fallback lambda, so a failed or missing icon still
        // shows the letter square.
        CatalogueImage(
            media,
            app.packageId,
            app.iconSha256,
            px,
            modifier = Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(12.dp))
                .testTag("icon_${app.packageId}"),
            fallback = fallbackTile
        )
    } else {
        // Same tile, shown directly when there is no client or no icon digest.
        fallbackTile()
    }
}

/**
 * A tappable app row: the icon tile, the title and the publisher name.
 * [caption] is an optional slot rendered below them.
 */
@Composable
fun AppRow(
    app: CatalogueApp,
    // Defaults to app_<packageId>; callers may pass a distinct tag per row.
    testTag: String = "app_${app.packageId}",
    onClick: () -> Unit,
    caption: @Composable ColumnScope.() -> Unit = { }
) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A 48dp tile, smaller than HubAppRow's 56dp.
        AppTile(app, size = 48)
        // 12dp fixed gap between the tile and the text.
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the rest of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The title follows the language-aware displayTitle.
            Text(app.displayTitle(), style = MaterialTheme.typography.titleMedium)
            // A null publisher simply omits the line.
            app.publisherName?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The caption slot renders last, under the publisher.
            caption()
        }
    }
}

// Hub row for one app: its tile, title, meta line, badges and install button.
@Composable
fun HubAppRow(app: CatalogueApp, open: () -> Unit, install: () -> Unit, firstParty: Boolean = app.firstParty) {
    // The flag is read once and reused for the category label and the version digits.
    val fa = isFa()
    // The title is reused in the install button's spoken label.
    val title = app.displayTitle()
    // The whole row opens the app. The install button inside takes its own clicks.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("app_${app.packageId}")
            .clickable(onClick = open)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 56dp tile, larger than in AppRow.
        AppTile(app, 56)
        Spacer(Modifier.width(12.dp))
        // Positional arguments: 2dp vertical spacing, start alignment.
        Column(
            Modifier.weight(1f),
            Arrangement.spacedBy(2.dp),
            Alignment.Start
        ) {
            // Full title, without truncation.
            Text(title, style = MaterialTheme.typography.titleMedium)
            // The summary is cut to one line with an ellipsis.
            app.summary?.let { Text(it, Modifier.testTag("row_desc_${app.packageId}"), style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1) }
            // Missing parts are dropped, and the version is always present. With only a category
            // and a version, the line reads "<category> · <version>".
            val meta = listOfNotNull(
                app.category?.let { categoryLabel(it, fa) },
                app.sizeBytes?.let { sizeText(it) },
                app.versionName.versionDigits(fa).isolated()
            ).joinToString(" · ")
            // Test tag row_meta_<package> for the joined line.
            Text(
                meta,
                Modifier.testTag("row_meta_${app.packageId}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The scan pill shows only when scannedAt is set, and scannedText also receives the
            // version.
            app.scannedAt?.let {
                TonePill(
                    scannedText(app.versionName, it),
                    Tone.GRAY,
                    Modifier
                        .padding(top = 2.dp)
                        .testTag("scanned_${app.packageId}")
                )
            }
            // The caller may widen firstParty beyond app.firstParty, as homeListContent does.
            if (firstParty) {
                TonePill(
                    stringResource(R.string.first_party_badge),
                    Tone.BRAND,
                    Modifier
                        .padding(top = 2.dp)
                        .testTag("first_party_${app.packageId}")
                )
            }
        }
        // 8dp gap before the button.
        Spacer(Modifier.width(8.dp))
        // install_named is filled with the title, so each button has a unique spoken name.
        val installLabel = stringResource(R.string.install_named, title)
        // The description below replaces the visible "Install" for screen readers.
        SecondaryButton(
            onClick = install,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("row_install_${app.packageId}")
                .semantics {
                    // Assigned from the string read above, since stringResource cannot be called
                    // inside this non-composable block.
                    contentDescription = installLabel
                }
        ) { Text(stringResource(R.string.install)) }
    }
}

/** App detail: a header with a back link, then the app's body. System back closes it too. */
@Composable
private fun DetailScreen(model: StoreViewModel, app: CatalogueApp, openSettings: () -> Unit) {
    // Active while this screen is composed, so system back calls model.close instead of leaving
    // the activity.
    BackHandler { model.close() }
    // The header stays fixed while the body scrolls.
    Column(Modifier.fillMaxSize()) {
        // The title is a fixed resource, not the app's name.
        Header(stringResource(R.string.detail_title)) {
            // The back link calls the same close as system back.
            LinkButton(
                { model.close() },
                Modifier.heightIn(min = 48.dp).testTag("back"),
            ) {
                // The visible label, with the 48dp minimum set above.
                Text(stringResource(R.string.back))
            }
        }
        // Keyed by package so the body's state resets when another app is shown.
        key(app.packageId) {
            // DetailBody, keyed per package.
            DetailBody(model, app, openSettings)
        }
    }
}

// The app detail page: header, install panel, account controls, evidence,
// listing sections, and the problem report dialog.
@Composable
private fun DetailBody(model: StoreViewModel, app: CatalogueApp, openSettings: () -> Unit) {
    // Seven model flows are read here. Each emission recomposes the body.
    val status by model.install.collectAsState()
    val elsewhere by model.elsewhere.collectAsState()
    val detailState by model.detail.collectAsState()
    val evidence by model.evidence.collectAsState()
    val similar by model.similar.collectAsState()
    val checked by model.checkedHashes.collectAsState()
    val report by model.report.collectAsState()
    // Saved across configuration changes. The key in DetailScreen drops it when another app is
    // opened.
    var showReport by rememberSaveable { mutableStateOf(false) }
    val fa = isFa()

    // A null detail covers both loading and unavailable. Later sections test it before use.
    val detail = (detailState as? DetailState.Loaded)?.detail
    // The listing is null whenever the detail is.
    val listed = detail?.listing
    // Evidence counts only in its Loaded state.
    val listedEvidence = (evidence as? EvidenceState.Loaded)?.evidence
    // pick receives the language flag and the Persian and English variants.
    val tagline = pick(fa, listed?.taglineFa, listed?.taglineEn)
    val description = pick(fa, listed?.descriptionFa, listed?.descriptionEn)
    // The approval date comes from evidence; "not stated" when the evidence
    // carries none, nothing at all when there is no evidence.
    val format = evidenceFormat()
    // format.instant turns the evidence date into display text, or leaves null when there is no
    // date.
    val approvedAt = listedEvidence?.approvedAt?.let { format.instant(it) }
    // Three outcomes: null with no evidence, the date when stated, otherwise "not stated".
    val approved = if (listedEvidence == null) null else approvedAt ?: stringResource(R.string.not_stated)

    // The per-version digest is proof of a specific build. When the app
    // states a version code, show it only against that exact code; a
    // different code carries a possibly different file and must not be implied.
    val proven = checked[app.packageId]
        ?.takeIf { app.versionCode == null || it.versionCode == app.versionCode }
        ?.sha256

    // The stand-in note shows only when this package is a stand-in.
    val standIn = model.standInLabel(fa)?.takeIf { model.isStandIn(app.packageId) }

    // Scrolls as one column with 12dp between sections.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The note comes first, above the listing header.
        if (standIn != null) StandInNote(standIn, Modifier.testTag("standin_page"))
        // The taglineFa/En column is what the page shows; the short
        // summary is the fallback when it has none.
        ListingHeader(
            app = app,
            tagline = tagline ?: app.summary,
            verified = detail?.verifiedPublisher == true,
        )
        // Unavailable renders a message and continues. The sections below still show what the app
        // record holds.
        val unavailable = detailState as? DetailState.Unavailable
        if (unavailable != null) {
            // A failed detail fetch degrades the page; it never hard-errors.
            // The core line is spoken first; the error code follows it as a
            // short isolated fragment (RTL-safe).
            Message(
                stringResource(R.string.details_unavailable_title),
                stringResource(R.string.details_unavailable_body),
                "details_unavailable",
            )
            // The code line shows only when the failure carries one.
            unavailable.code?.let {
                Text(
                    text = stringResource(R.string.error_code, it.isolated()),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // elsewhere is a delegated property, so Kotlin cannot smart-cast it after the null check.
        // Hence the !! below.
        if (elsewhere != null) {
            Message(
                stringResource(R.string.other_download_title),
                stringResource(R.string.other_download_body, elsewhere!!.isolated()),
                "other_download",
            )
        }
        // Install start is bound to this app. stop and openPermission pass through.
        InstallPanel(status, start = { model.startInstall(app) }, stop = model::stopDownload, openPermission = openSettings)
        // Save control plus the same-page sign-in messages; absent entirely
        // when the Store has no account hosting.
        model.account?.let { host ->
            val accountUi by host.model.ui.collectAsState()
            // Save and remove pass the package, and sign-in records this app as the origin.
            SaveControl(
                ui = accountUi,
                packageId = app.packageId,
                onSaveClick = { host.model.saveByOwnClick(app.packageId) },
                onRemoveClick = { host.model.removeByOwnClick(app.packageId) },
                onSignInClick = {
                    host.model.signIn(
                        lang = if (fa) SignInLang.FA else SignInLang.EN,
                        intent = SignInIntent.SIGN_IN,
                        from = SignInOrigin.App(app.packageId),
                    )
                },
            )
            // Reopen and cancel go straight to the account model.
            SignInOnPage(
                ui = accountUi,
                packageId = app.packageId,
                onReopenClick = host.model::reopenPage,
                onCancelClick = host.model::cancelSignIn,
            )
        }
        // Shown only when the listing states monetisation.
        listed?.monetisation?.let { MonetisationLine(it) }
        // Shown on every detail page.
        InstallNote()
        // The size and languages are preformatted here. approved may be null.
        KeyFacts(app, detail, app.sizeBytes?.let { sizeText(it) }, approved, languages = listed?.languages?.let { languagesText(it, fa) })
        // Screenshots need both a non-empty list and a media client.
        val shots = listedEvidence?.screenshots?.takeIf { it.isNotEmpty() && LocalMedia.current != null }
        if (shots != null) {
            // The section title appears only together with the screenshots.
            SectionTitle(stringResource(R.string.section_screenshots))
            // Screenshots receives the package and the shot list.
            Screenshots(app.packageId, shots)
        }
        (description ?: app.summary?.takeIf { tagline != null })?.let { About(it) }
        // ListingTags receives the category and, when listed, the languages.
        ListingTags(category = app.category, languages = listed?.languages)
        // WhatsNew receives the version, the text and the formatted approval date, which may be
        // null.
        pick(fa, listed?.whatsNewFa, listed?.whatsNewEn)?.let { WhatsNew(app.versionName, it, approvedAt) }
        // With neither detail nor evidence, the permissions section is left out.
        if (detail != null || listedEvidence != null) {
            // The detail's permission list comes first; evidence answers when
            // the detail has none.
            Permissions(detail?.permissions ?: listedEvidence?.permissions, listed?.permissionReasons ?: emptyMap())
        }
        // Shown only when the listing has privacy data.
        listed?.privacy?.let { Privacy(it) }
        // EvidenceSection receives the evidence state and the evidence loader.
        EvidenceSection(evidence, model::loadEvidence)
        // fingerprint is null unless the checked digest matches the stated version code.
        Technical(app, detail, listedEvidence?.signing, fingerprint = proven)
        // The report is reset before the dialog opens, so it starts fresh.
        Support(listed?.support, onReport = { model.resetReport(); showReport = true })
        // Shown on every detail page.
        HowToInstall()
        // Opening a similar app uses model.open.
        SimilarApps(similar, onOpen = model::open)
    }
    // Outside the scrolling column, so the dialog is not part of the scroll content.
    if (showReport) {
        // Dismiss hides the dialog and then clears the report state.
        ReportDialog(
            state = report,
            send = model::reportProblem,
            dismiss = {
                showReport = false
                model.resetReport()
            },
        )
    }
}

// State helpers of the detail body: read and write its flag, and clear it
// together with the model's report.
private fun detailBodyFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag. Compose observes the MutableState write.
 */
private fun setDetailBodyFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    // Any composable that reads this state recomposes.
    state.value = value
}

/**
 * Clears the flag, then the model's report, in the same order as the dialog's dismiss.
 */
private fun resetDetailBody(
    model: StoreViewModel,
    reported: MutableState<Boolean>,
) {
    // The flag is cleared first.
    setDetailBodyFlag(reported, false)
    // Then the model's report is cleared.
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
    // The caller's modifier comes first, and then full width, a 48dp minimum and the tag. The tag
    // defaults to "primary".
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag(tag),
    ) {
        // A plain text label in the button's content slot.
        Text(text = text)
    }
}

/**
 * A titled notice that screen readers read as a single merged node and announce as a live region:
 * polite by default, assertive when asked, as for blocks.
 */
@Composable
private fun Message(
    title: String,
    body: String,
    tag: String,
    assertive: Boolean = false,
) {
    // The tag is on the merged column.
    Column(
        modifier =
            Modifier
                .testTag(tag)
                .semantics(mergeDescendants = true) {
                    // Assertive interrupts current speech, and polite waits.
                    liveRegion = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
                },
    ) {
        // The title is also a heading, for navigation.
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        // An empty body is skipped. Installed passes one.
        if (body.isNotEmpty()) {
            Text(text = body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Draws the install panel for each state of the install flow.
@Composable
fun InstallPanel(
    s: InstallUi,
    start: () -> Unit,
    stop: () -> Unit,
    openPermission: () -> Unit,
) {
    // The when over InstallUi is exhaustive, so each new state needs a branch.
    when (s) {
        // Idle shows only the install button.
        InstallUi.Idle -> Primary(stringResource(R.string.install), start)
        // Preparing has no percent, so the bar is indeterminate.
        InstallUi.Preparing -> {
            // Read here because stringResource is composable and the semantics block is not.
            val preparingText = stringResource(R.string.loading)
            // The bar takes the loading text as its description.
            LinearProgressIndicator(
                Modifier
                    .fillMaxWidth()
                    // The bar has no text of its own, so its label lives in its semantics.
                    .semantics {
                        contentDescription = preparingText
                        liveRegion = LiveRegionMode.Polite
                    },
            )
            // Stop is available during preparation.
            SecondaryButton(
                stop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("stop_preparing"),
            ) { Text(stringResource(R.string.cancel_download)) }
        }
        // Waiting shows a message, an indeterminate bar and stop.
        InstallUi.WaitingForTurn -> {
            Message(
                stringResource(R.string.waiting_turn_title),
                stringResource(R.string.waiting_turn_body),
                "waiting_turn",
            )
            // Indeterminate: no turn position is known.
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // Same stop action, without a test tag.
            SecondaryButton(
                stop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.cancel_download)) }
        }
        is InstallUi.Downloading, is InstallUi.Reconnecting -> {
            // Kotlin does not narrow s in a branch with two is-tests, so the else case is needed.
            // Either type supplies percent.
            val p = when (s) {
                is InstallUi.Downloading -> s.percent
                is InstallUi.Reconnecting -> s.percent
                else -> 0
            }
            // Reconnecting shows its own message. Downloading shows the percent.
            when (s) {
                is InstallUi.Reconnecting -> Message(
                    stringResource(R.string.reconnecting_title),
                    stringResource(R.string.reconnecting_body),
                    "reconnecting",
                )
                else -> {
                    // p is turned into a string and its digits converted by language.
                    Text(
                        stringResource(R.string.downloading, p.toString().localDigits(isFa())),
                        Modifier.testTag("downloading"),
                    )
                    // Only Downloading reaches this branch, so the cast holds.
                    if ((s as InstallUi.Downloading).resumed) {
                        Text(
                            stringResource(R.string.reconnected),
                            Modifier.testTag("reconnected").semantics { liveRegion = LiveRegionMode.Polite },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // A muted note is shown under the percent.
                    Text(
                        stringResource(R.string.download_background),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Determinate bar: a percent of 42 gives 0.42.
            LinearProgressIndicator(progress = { p / 100f }, modifier = Modifier.fillMaxWidth())
            // Stop shows in both the downloading and reconnecting states.
            SecondaryButton(
                stop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("stop_download"),
            ) { Text(stringResource(R.string.cancel_download)) }
        }
        is InstallUi.Interrupted -> {
            // The body is filled with the size from s.bytes.
            Message(
                stringResource(R.string.interrupted_title),
                stringResource(R.string.interrupted_body, sizeText(s.bytes)),
                "interrupted",
            )
            // Retry calls start again.
            Primary(stringResource(R.string.retry), start)
        }
        // Verifying has no stop button.
        InstallUi.Verifying -> {
            // The status line is announced politely.
            Text(stringResource(R.string.verifying), Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            // Indeterminate bar.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Permission state: a message plus a button to the settings.
        InstallUi.NeedsPermission -> {
            Message(
                stringResource(R.string.permission_title),
                stringResource(R.string.permission_body),
                "permission",
            )
            // openPermission is the host's openSettings.
            Primary(stringResource(R.string.permission_open), openPermission)
        }
        // Handoff offers a retry of start.
        InstallUi.Handoff -> {
            Message(
                stringResource(R.string.handoff_title),
                stringResource(R.string.handoff_body),
                "handoff",
            )
            // Retry reuses start.
            Primary(stringResource(R.string.handoff_retry), start)
        }
        // The empty body shows only the title.
        InstallUi.Installed -> Message(stringResource(R.string.installed_title), "", "installed")
        // Same title as Installed, with its own body and tag.
        InstallUi.AlreadyInstalled ->
            Message(stringResource(R.string.installed_title), stringResource(R.string.already_installed), "already")
        // Cancelled offers a fresh install.
        InstallUi.Cancelled -> {
            // Tag "cancelled".
            Message(stringResource(R.string.cancelled_title), stringResource(R.string.cancelled_body), "cancelled")
            // Install restarts through start.
            Primary(stringResource(R.string.install), start)
        }
        is InstallUi.Blocked -> BlockedPanel(s, start)
    }
}

// The blocked state: its title and body per Block, the two digests of a file that did not match,
// the code when there is one, and a retry.
@Composable
private fun BlockedPanel(b: InstallUi.Blocked, retry: () -> Unit) {
    // The pair destructures into two resource ids. The when over Block is exhaustive, so a new
    // Block fails to compile until it is mapped. BUSY and NETWORK reuse the list strings, and
    // SYSTEM_BLOCKED shares FAILED's title.
    val (title, body) = when (b.why) {
        Block.HASH -> R.string.hash_title to R.string.hash_body
        Block.SIGNER -> R.string.signer_title to R.string.signer_body
        Block.CONFLICT -> R.string.conflict_title to R.string.conflict_body
        Block.EXPIRED -> R.string.manifest_expired_title to R.string.manifest_expired_body
        Block.UNTRUSTED -> R.string.manifest_bad_title to R.string.manifest_bad_body
        Block.DOWNGRADE -> R.string.downgrade_title to R.string.downgrade_body
        Block.UNSUPPORTED -> R.string.unsupported_title to R.string.unsupported_body
        Block.UNAVAILABLE -> R.string.unavailable_title to R.string.unavailable_body
        Block.BUSY -> R.string.busy_title to R.string.busy_body
        Block.NETWORK -> R.string.offline_title to R.string.offline_body
        Block.SYSTEM_BLOCKED -> R.string.install_failed_title to R.string.blocked_by_system_body
        Block.FAILED -> R.string.install_failed_title to R.string.install_failed_body
    }
    // The tag comes from the enum name, so SYSTEM_BLOCKED gives "blocked_system_blocked". Blocks
    // are announced assertively.
    Message(stringResource(title), stringResource(body), "blocked_${b.why.name.lowercase()}", assertive = true)
    // shortened keeps strings of up to 16 characters. A 64-character digest becomes its first 8
    // characters, an ellipsis and its last 4.
    b.expected?.let { Text(stringResource(R.string.hash_expected, it.shortened().isolated()), style = MaterialTheme.typography.bodySmall) }
    // The received digest is shortened in the same way, so the two can be compared.
    b.actual?.let { Text(stringResource(R.string.hash_received, it.shortened().isolated()), style = MaterialTheme.typography.bodySmall) }
    // The code is tagged blocked_code for tests.
    b.code?.let {
        Text(stringResource(R.string.error_code, it.isolated()), Modifier.testTag("blocked_code"), style = MaterialTheme.typography.bodySmall)
    }
    // Expired details and a deleted file are fetched again; the rest try the same install again.
    val again = b.why == Block.EXPIRED || b.why == Block.HASH
    // Only the label changes. The button calls the same retry in every case.
    Primary(stringResource(if (again) R.string.download_again else R.string.retry), retry, "blocked_retry")
}

// Main store layout: an optional dev-label banner, the active screen and the bottom navigation.
@Composable
private fun storeAppContent(
    model: StoreViewModel,
    palette: HubPalette,
    onUninstall: (String) -> Unit,
    onAppInfo: (String) -> Unit,
    openSettings: () -> Unit,
    granted: Boolean,
    askNotify: () -> Unit,
    toggleLanguage: () -> Unit
) {
    // Safe-drawing padding keeps the dev label, the screen and the tabs clear of system bars and
    // cutouts. The dev label shows only when activeTrust has one.
    Column(
        modifier = Modifier.safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            activeTrust.devLabel?.let { label ->
                Text(
                    text = label,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(Color(palette.devLabelBg))
                            .padding(4.dp)
                            .testTag("dev_label"),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val selectedState = model.selected.collectAsState()
            val currentTab = model.tab.collectAsState()
            val selectedApp = selectedState.value
            val account = model.account
            val warning = model.warning.collectAsState().value
            Box(
                modifier =
                    Modifier
                        .weight(1f),
                contentAlignment = Alignment.TopStart,
                content = {
                    if (warning != null) {
                        // The handler is bound to this model, so SuspendedScreen needs no direct
                        // access to the model.
                        // The order of checks sets precedence. A pending warning hides any
                        // selected app, and a selected app hides whichever tab is active.
                        SuspendedScreen(
                            warning,
                            model::closeWarning,
                            { onUninstall(warning.packageId) },
                            { onAppInfo(warning.packageId) })
                    } else if (selectedApp != null) {
                        // A selected app replaces the tab screen, and the bottom bar stays
                        // visible.
                        DetailScreen(
                            model,
                            selectedApp,
                            openSettings,
                        )
                    } else if (currentTab.value == Tab.UPDATES) {
                        // granted drives the notification offer.
                        UpdatesScreen(model, granted, askNotify)
                    } else if (currentTab.value == Tab.SAVED && account != null) {
                        // Without an account, SAVED falls through to the home screen.
                        SavedScreen(model, account)
                    } else if (currentTab.value == Tab.SEARCH) {
                        // The search tab reuses HomeScreen with focus requested and the search
                        // title.
                        HomeScreen(model, stringResource(R.string.tab_search), toggleLanguage, true)
                    } else {
                        // The default home uses the app name as its title and does not request
                        // focus.
                        HomeScreen(model, stringResource(R.string.app_name), toggleLanguage, false)
                    }
                })
            BottomNav(currentTab.value, visibleTabs(account != null), model::selectTab)
        })
}

/**
 * Returns a new Typography with the family set on all fifteen roles. Every other style attribute
 * of each role is kept.
 */
private fun Typography.withFamily(f: FontFamily): Typography = Typography(
    displayLarge = displayLarge.copy(fontFamily = f),
    displayMedium = displayMedium.copy(fontFamily = f),
    displaySmall = displaySmall.copy(fontFamily = f),
    headlineLarge = headlineLarge.copy(fontFamily = f),
    headlineMedium = headlineMedium.copy(fontFamily = f),
    headlineSmall = headlineSmall.copy(fontFamily = f),
    titleLarge = titleLarge.copy(fontFamily = f),
    titleMedium = titleMedium.copy(fontFamily = f),
    titleSmall = titleSmall.copy(fontFamily = f),
    bodyLarge = bodyLarge.copy(fontFamily = f),
    bodyMedium = bodyMedium.copy(fontFamily = f),
    bodySmall = bodySmall.copy(fontFamily = f),
    labelLarge = labelLarge.copy(fontFamily = f),
    labelMedium = labelMedium.copy(fontFamily = f),
    labelSmall = labelSmall.copy(fontFamily = f),
)
