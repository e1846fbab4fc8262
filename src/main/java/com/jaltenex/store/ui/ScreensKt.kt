package com.jaltenex.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.activeTrust

// Main store layout: an optional dev-label banner, the active screen and the bottom navigation.
@Composable
private fun storeAppContent(
    model: StoreViewModel,
    palette: HubPalette,
    function: (String) -> Unit,
    function1: (String) -> Unit,
    function2: () -> Unit,
    z: Boolean,
    function3: () -> Unit,
    function4: () -> Unit
) {
    // safeDrawingPadding keeps the banner and the bottom bar clear of system bars and cutouts. The
    // Box below takes the leftover height through weight(1f), so BottomNav stays at the bottom.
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
            val currentScreen = model.tab.collectAsState()
            val appSelectedApp = selectedState.value
            val ui = model.account
            val appWarning = model.warning.collectAsState().value
            Box(
                modifier =
                    Modifier
                        .weight(1f),
                contentAlignment = Alignment.TopStart,
                content = {
                    if (appWarning != null) {
                        // The handler is bound to this model, so SuspendedScreen needs no direct
                        // access to the model.
                        val function5 = model::dismissWarning
                        // The order of checks sets precedence. A pending warning hides any
                        // selected app, and a selected app hides whichever tab is active.
                        SuspendedScreen(
                            appWarning,
                            function5,
                            { function(appWarning.packageId) },
                            { function1(appWarning.packageId) })
                    } else if (appSelectedApp != null) {
                        // While an app is selected, the bottom bar still shows the current tab,
                        // but the tab's screen is not drawn.
                        DetailScreen(
                            model,
                            appSelectedApp,
                            function2,
                        )
                    } else if (currentScreen.value == Tab.UPDATES) {
                        UpdatesScreen(model, z, function3)
                    } else if (currentScreen.value == Tab.SAVED && ui != null) {
                        // SAVED opens only when an account is present. Without one, it falls
                        // through to the default home screen.
                        SavedScreen(model, ui)
                    } else if (currentScreen.value == Tab.SEARCH) {
                        // This is the same HomeScreen as the default. Here it takes the search
                        // title and passes true as its last flag.
                        HomeScreen(model, stringResource(R.string.tab_search), function4, true)
                    } else {
                        HomeScreen(model, stringResource(R.string.app_name), function4, false)
                    }
                })
            BottomNav(currentScreen.value, visibleTabs(ui != null), model::selectTab)
        })
}

/**
 * Each of the 15 Material 3 text roles is copied with only the font family swapped, so sizes,
 * weights and spacing are kept.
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
