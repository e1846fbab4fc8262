package com.jaltenex.store.core

import java.security.SecureRandom

/**
 * Tracks the single live [InstallAttempt]. Beginning a new attempt retires the previous
 * one, whatever its package.
 *
 * Ids come from [newId], a secure random source by default.
 */
class InstallAttempts(private val newId: () -> Long = { RANDOM.nextLong() }) {

    // One secure random source is shared by every instance that uses the default id supplier.
    private companion object {
        val RANDOM = SecureRandom()
    }

    // Volatile so an attempt set or cleared on one thread is seen at once by others.
    @Volatile
    private var current: InstallAttempt? = null

    /** Start an attempt for [packageId]. Any previous attempt is retired. */
    fun begin(packageId: String): InstallAttempt {
        // Stopping the old attempt first means owns() rejects its id even if a caller still holds
        // it.
        current?.stop()
        val attempt = InstallAttempt(newId(), packageId)
        current = attempt
        return attempt
    }

    /** True while [a] is the current attempt. */
    fun isCurrent(a: InstallAttempt): Boolean = current === a

    /** True iff [attemptId] is the live, unretired attempt for [packageId]. */
    fun owns(attemptId: Long, packageId: String?): Boolean =
        current?.let { a -> !a.stopped && a.id == attemptId && a.packageId == packageId } ?: false

    fun active(): InstallAttempt? = current

    /** Stop the live attempt but keep it as the current one. */
    fun stopCurrent() {
        // isCurrent() stays true for this attempt, but owns() now returns false.
        current?.stop()
    }

    /** Stop the live attempt and drop the reference to it. */
    fun clear() {
        current?.stop()
        current = null
    }
}
