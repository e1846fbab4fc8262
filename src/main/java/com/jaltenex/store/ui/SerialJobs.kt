package com.jaltenex.store.ui

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 *  A coroutine queue built from `Mutex` + `launch`.
 *
 *    * [Mutex.withLock] suspends callers who arrive while the lock is held (Mutex is not
 *       reentrant), so concurrent launches are run-in-order.
 *    * Blocks run on [dispatcher], and waiting for the lock happens inside the launched
 *       coroutine, so it does not block the caller.
 *
 * One instance per independent queue. Jobs started via this launcher run in order
 */
class SerialJobs(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Jobs are ordered only against other jobs from this same instance.
     */
    private val mutex = Mutex()

    /**
     * Returns at once and waits on dispatcher. A job cancelled before it gets the lock never runs
     * block.
     */
    fun launch(block: () -> Unit): Job = scope.launch(dispatcher) {
        mutex.withLock { block() }
    }
}
