package com.jaltenex.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jaltenex.store.R
import com.jaltenex.store.data.CatalogueApp

/**
 * A full-width stand-in note on the palette's dev-label background, laid out in the page's
 * text direction.
 */
@Composable
fun StandInNote(text: String, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so the padded margin is tinted too.
    val pal = LocalPalette.current
    Text(
        text = text,
        color = Color(pal.textWhite),
        style = MaterialTheme.typography.bodySmall.copy(textDirection = pageDirection()),
        modifier = modifier
            .fillMaxWidth()
            .background(Color(pal.devLabelBg), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * The Home featured marquee - a full-width [FeaturedCard]: an optional stand-in note when [host]
 * is given, a [TonePill] badge (First-party for first-party rows, else the "featured" badge), the
 * title as a heading, the row summary (2-line ellipsis), and a row holding the Install button
 * followed by the metadata line (category + size). Tapping the card calls [open]; the Install
 * button calls [install].
 */
@Composable
internal fun FeaturedCard(app: CatalogueApp, host: String?, open: () -> Unit, install: () -> Unit) {
    val fa = isFa()
    val pal = LocalPalette.current
    // Resolved once so the heading and the Install button's spoken label always name the same
    // title.
    val title = app.displayTitle()
    val cardShape = RoundedCornerShape(16.dp)
    // The modifier order matters. The outer padding stays outside the tappable area. Clip comes
    // before background and clickable so the tint and ripple follow the rounded corners. The inner
    // 16dp padding comes after clickable, so it is still tappable.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            // The card surface, tinted via featuredBg.
            .clip(cardShape)
            .background(Color(pal.featuredBg))
            // The whole card opens the detail view.
            .clickable(onClick = open)
            .padding(16.dp)
            .testTag("featured_${app.packageId}"),
    ) {
        // With a null host the badge becomes the first child, and spacedBy leaves no gap for the
        // missing note.
        if (host != null) StandInNote(host, Modifier.testTag("featured_standin"))

        TonePill(
            text = stringResource(if (app.firstParty) R.string.first_party_badge else R.string.featured_badge),
            tone = Tone.BRAND,
            modifier = Modifier.testTag("featured_badge"),
        )

        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            // A heading, so accessibility traversal lands on it.
            modifier = Modifier.semantics { heading() },
        )

        // A null summary leaves no child, so no extra 6dp gap appears.
        app.summary?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("featured_summary"),
            )
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.testTag("featured_row"),
        ) {
            // stringResource is composable and cannot be called inside the semantics block, so the
            // label is resolved here first.
            val installLabel = stringResource(R.string.install_named, title)
            Button(
                onClick = install,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier
                    .heightIn(min = 48.dp) // Minimum 48dp touch target.
                    .testTag("featured_install")
                    // Names the action for screen readers.
                    .semantics { contentDescription = installLabel },
            ) {
                Text(stringResource(R.string.install))
            }

            // Metadata line: category + size, when known.
            val meta = listOfNotNull(app.category?.let { categoryLabel(it, fa) }, app.sizeBytes?.let { sizeText(it) })
            // When both category and size are null the line is dropped, so no empty Text takes up
            // row space. A single part joins with no separator, for example ["Games"] gives
            // "Games".
            if (meta.isNotEmpty()) {
                Text(
                    text = meta.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("featured_meta"),
                )
            }
        }
    }
}
