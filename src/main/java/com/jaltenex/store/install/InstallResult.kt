package com.jaltenex.store.install

/** What PackageInstaller reported back for one attempt, already interpreted. */
data class InstallResult(val attemptId: Long, val packageId: String?, val sessionId: Int, val event: InstallEvent, val sha256: String? = null)
