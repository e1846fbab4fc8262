package com.jaltenex.store.ui

/**
 * The busy-retry allowance of one install: counts the seconds waited so
 * far, and answers how long to wait next, or null once the total would
 * pass 90 seconds.
 */
class BusyBudget {
  private var waited = 0L

  fun next(retryAfter: Long?): Long? {
    val wait = InstallMapping.busyWaitSeconds(retryAfter)
    // With waits of 30 seconds, the third brings the total to exactly 90 and passes. The fourth
    // returns null, and a refused wait is not counted.
    if (waited + wait > InstallMapping.BUSY_MAX_WAIT_SECONDS) return null
    waited += wait
    return wait
  }
}
