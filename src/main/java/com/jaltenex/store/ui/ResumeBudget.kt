package com.jaltenex.store.ui

/**
 * Backoff + progress-gated retry budget for download resume.
 *
 * The waits grow step by step; progress (more bytes kept than before) sends them back to the
 * first step, while the total number of tries stays capped at [MAX_TRIES].
 */
class ResumeBudget {
    /** What the previous attempt had secured — the baseline that separates "resuming again" from
     *  actually advancing. -1 until the first call, so the first call never counts as progress. */
    private var kept = -1L
    private var step = 0
    private var tries = 0

    /** The wait before resuming again — or null when the budget is spent. [bytesKept] is what the
     *  next attempt resumes from. */
    fun next(bytesKept: Long): Long? {
        // Progress needs an earlier baseline; e.g. kept 100 then 250 resets the wait to 2.
        if (bytesKept > kept && kept >= 0) step = 0
        // maxOf keeps a smaller report from lowering the baseline.
        kept = maxOf(kept, bytesKept)
        // Five waits without progress, or 12 tries overall, end the budget.
        if (step >= WAITS.size || tries >= MAX_TRIES) return null
        tries += 1
        return WAITS[step++]
    }

    companion object {
        /** Waits before each successive resume. */
        val WAITS = longArrayOf(2, 5, 10, 20, 30)
        const val MAX_TRIES = 12
    }
}
