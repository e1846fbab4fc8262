package com.jaltenex.store.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * What an image slot shows: the loaded image, or the fallback.
 */
sealed interface MediaState {
    data object Fallback : MediaState
    /**
     * A plain class, so two Shown values are equal only when they are the same object.
     */
    class Shown(val image: ImageBitmap) : MediaState
}
