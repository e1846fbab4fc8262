package com.jaltenex.store.ui

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.jaltenex.store.data.MediaClient
import com.jaltenex.store.data.mediaOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shared across every screen: the same image shown twice costs one decode. Bounded by
 *  bytes, not entries — a few large frames dwarf hundreds of small thumbnails. */
private val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    // Must return bytes to match the 24 MiB limit; at 4 bytes per pixel a 1024×1024 image costs 4
    // MiB, so six fit.
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.width * value.height * 4
}

/**
 * Loads a catalogue image by content hash and swaps to [fallback] when there's nothing to show.
 */
@Composable
fun CatalogueImage(
    media: MediaClient,
    packageId: String,
    sha256: String?,
    targetPx: Int,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
    fallback: @Composable () -> Unit,
) {
    // A cache hit is shown from the first frame; a miss starts as `Fallback` until a load lands.
    val hit = cache.get(sha256 ?: "")
    val initial: MediaState = hit?.let { MediaState.Shown(it) } ?: MediaState.Fallback

    // A new hash or package restarts the load.
    val state by produceState(initial, sha256, packageId) {
        // produceState keeps the last value across keys, so the new hash starts from its own.
        value = initial
        // No hash means there is nothing to fetch, and a cache hit is already on screen.
        if (sha256 == null || value is MediaState.Shown) return@produceState
        // Fetch and decode stay off the main thread.
        val bmp = withContext(Dispatchers.IO) {
            mediaOutcome(
                fetched = { media.fetch(packageId, sha256) },
                decode = { bytes -> MediaDecode.decode(bytes, targetPx)?.asImageBitmap() },
            )
        }
        // A failed fetch or decode caches nothing and leaves the fallback showing.
        if (bmp != null) {
            cache.put(sha256, bmp)
            value = MediaState.Shown(bmp)
        }
    }

    when (val current = state) {
        is MediaState.Shown -> {
            // Without a description the image is hidden from accessibility services.
            val sized = if (contentDescription == null) modifier.clearAndSetSemantics {} else modifier

            Image(
                bitmap = current.image,
                contentDescription = contentDescription,
                modifier = sized,
                contentScale = scale,
            )
        }

        MediaState.Fallback -> fallback()
    }
}
