package com.jaltenex.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R
import com.jaltenex.store.core.versionDigits
import com.jaltenex.store.data.AvailableUpdate
import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.SuspendedApp

private val LocalPalette = staticCompositionLocalOf { HubTokens.light }

@Composable
private fun UpdatesScreen(model: StoreViewModel, busy: Boolean, onBack: () -> Unit) {
    val tracked by model.updates.collectAsState()
    val suspended by model.suspended.collectAsState()
    // Refreshing runs both the update check and the suspension check.
    UpdatesContent(
        tracked, busy, onBack, { model.checkUpdates(); model.checkSuspensions() },
        model::open, model::hideUpdate, suspended, model::openWarning,
    )
}

@Composable
private fun UpdateRow(u: AvailableUpdate, onClick: () -> Unit) {
    AppRow(u.app, "update_${u.app.packageId}", onClick) {
        // A null sizeBytes leaves the size slot empty while the version still shows.
        Text(
            stringResource(
                R.string.version_size,
                versionDigits(u.app.versionName, isFa()).isolated(),
                u.app.sizeBytes?.let { sizeText(it) }.orEmpty(),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        BrandBadge(stringResource(R.string.update_available))
    }
}

@Composable
private fun BrandBadge(label: String) {
    val p = LocalPalette.current
    // A 9999.dp corner radius exceeds any badge height, so the badge is always pill-shaped. The
    // background is drawn before the border, and the last padding insets the label inside both.
    Text(
        label, color = Color(p.badgeBrandText), style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 4.dp)
            .background(Color(p.badgeBrandBg), RoundedCornerShape(9999.dp))
            .border(1.dp, Color(p.badgeBrandBorder), RoundedCornerShape(9999.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
fun Centered(content: @Composable ColumnScope.() -> Unit) {
    // fillMaxSize comes before verticalScroll so the column is at least as tall as the screen,
    // which lets Arrangement.Center center short content while taller content scrolls. Padding
    // after the scroll scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) { content() }
}

// Uses the Persian title when the UI is Persian and one exists, otherwise the default title.
@Composable
fun CatalogueApp.displayTitle(): String = (if (isFa()) titleFa else null) ?: title
