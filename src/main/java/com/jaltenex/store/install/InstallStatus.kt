package com.jaltenex.store.install

import android.content.pm.PackageInstaller

/**
 * Maps PackageInstaller status codes to [InstallEvent]s, pure and without
 * Android side effects.
 */
object InstallStatus {

    /**
     * Any code not listed here becomes Failed with the raw status kept.
     */
    fun toEvent(status: Int, prompt: SystemPrompt?): InstallEvent =
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> InstallEvent.Success
            // A pending user action without a prompt intent cannot be shown, so it becomes Failed,
            // carrying that status code.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> prompt?.let(InstallEvent::NeedsUser)
                ?: InstallEvent.Failed(status)
            PackageInstaller.STATUS_FAILURE_ABORTED -> InstallEvent.Cancelled
            PackageInstaller.STATUS_FAILURE_BLOCKED -> InstallEvent.Blocked
            PackageInstaller.STATUS_FAILURE_CONFLICT -> InstallEvent.Conflict
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> InstallEvent.Incompatible
            else -> InstallEvent.Failed(status)
        }

    /**
     * What the version floor has to do with this result: it only rises on
     * success, and if the versionCode is missing, nothing happens (-1 is not a
     * floor).
     */
    fun floorToRaise(event: InstallEvent, packageId: String?, versionCode: Long): Long? =
        if (event == InstallEvent.Success && packageId != null && versionCode > 0) versionCode else null
}
