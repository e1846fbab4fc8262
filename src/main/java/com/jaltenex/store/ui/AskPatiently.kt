package com.jaltenex.store.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a blocking request to the Hub off the main thread and returns its answer, with no time limit of its own.
 */
internal suspend fun <T> askPatiently(ask: () -> T): T = withContext(Dispatchers.IO) { ask() }
