package com.jaltenex.store.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes image bytes without trusting their declared dimensions: the bounds are read
 * first, and images larger than [MAX_SIDE] on either side are refused before any pixel is
 * decoded. The decode itself runs with a power-of-two sample size.
 */
object MediaDecode {
    const val MAX_SIDE = 4096

    /** The largest power of two that still keeps the longer side at or above [target]. */
    fun sampleSize(width: Int, height: Int, target: Int): Int {
        var size = 1
        // Example: 4000x3000 with target 500 gives 8, since 4000/8 = 500 still reaches the target
        // but 4000/16 = 250 does not.
        while (maxOf(width, height) / (size * 2) >= target) size *= 2
        return size
    }

    /**
     * Decodes [bytes] to roughly [target] px on the longer side.
     * Null for anything that does not decode into sane dimensions.
     */
    fun decode(bytes: ByteArray, target: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // A bounds-only decode of unreadable bytes leaves the sizes at -1, so the non-positive
        // check also catches those.
        if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(w, h, target)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }
}
