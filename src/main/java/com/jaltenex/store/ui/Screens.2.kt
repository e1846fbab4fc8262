package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R

/**
 * The hub's colour tokens.
 */
data class HubPalette(
    val background: Int,
    val foreground: Int,
    val muted: Int,
    val mutedFg: Int,
    val border: Int,
    val brand: Int,
    val onBrand: Int,
    val accent: Int,
    val card: Int,
    val badgeAppStoreBg: Int,
    val badgePlayStoreBg: Int,
    val badgeSdkText: Int,
    val badgeBrandBg: Int,
    val badgeBrandText: Int,
    val accentWarm: Int,
    val accentWarmEnd: Int,
    val shadow: Color,
)

/**
 * A static local makes any change of the provided palette recompose the whole subtree under the
 * provider. Without a provider, readers get HubTokens.light.
 */
val LocalPalette = staticCompositionLocalOf { HubTokens.light }

/** The bottom tab bar; the selected tab's label uses the palette's brand text colour. */
@Composable
private fun BottomNav(tab: Tab, tabs: List<Tab>, onSelect: (Tab) -> Unit) {
    // The divider and the row are emitted side by side, so the caller's layout must stack them,
    // e.g. in a Column.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
    ) {
        val labels = mapOf(
            Tab.HOME to R.string.tab_home,
            Tab.SEARCH to R.string.tab_search,
            Tab.UPDATES to R.string.tab_updates,
            Tab.SAVED to R.string.tab_saved,
        )
        tabs.forEach { t ->
            val label = labels.getValue(t)
            val selected = t == tab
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        action()
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
