/*
 * Lets any thread cancel the attempt's call, before or after bind.
 */
package com.jaltenex.store.core

import okhttp3.Call

/** One in-flight install attempt. */
class InstallAttempt(val id: Long, val packageId: String) {
    @Volatile
    private var call: Call? = null

    /** Set once [stop] was called — including before [bind] ever gets to run. */
    @Volatile
    var stopped: Boolean = false
        private set

    /** Binds the attempt's live connection; cancels it at once if already stopped. */
    fun bind(c: Call) {
        // Storing call before checking stopped ensures a concurrent stop either sees this call or
        // is seen here.
        call = c
        if (stopped) c.cancel()
    }

    /** Cancel from any thread. */
    fun stop() {
        stopped = true
        call?.cancel()
    }
}
