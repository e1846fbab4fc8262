package com.jaltenex.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.jaltenex.store.data.CatalogueApp
import kotlin.text.take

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
            // An empty title leaves the square with no letter.
            Text(
                text = displayTitle(app).take(1),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
    val media = LocalMedia.current
    // An icon needs both a media client and an icon hash. Without either, the letter square is
    // drawn directly.
    if (media != null && app.iconSha256 != null) {
        val density = LocalDensity.current
        // Decode at the tile's physical pixel size.
        val px = with(density) { size.dp.roundToPx() }
        // The same letter square is passed as this image's fallback, so both paths share one look.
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
    // clickable sits before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // At density 2.0, this 48 dp tile decodes at 96 px.
        AppTile(app, size = 48)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the tile and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(displayTitle(app), style = MaterialTheme.typography.titleMedium)
            // With no publisher, that line is left out rather than shown blank.
            app.publisherName?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The caption runs in this column's scope, below the title and publisher.
            caption()
        }
    }
}
