/*
 * Turns a PackageInstaller result broadcast into an InstallResult, raises the stored version floor
 * after a success with a positive version code, then hands the result to the install flow.
 * resultOf reads only intent extras.
 */
package com.jaltenex.store.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives PackageInstaller results. The version floor is raised here, before
 * the result is handed on to [HubInstall].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val result = resultOf(intent)

        // The floor is raised before the flow sees the result; floorToRaise returns null whenever
        // packageId is null, so the !! cannot throw.
        InstallStatus.floorToRaise(
            result.event,
            result.packageId,
            intent.getLongExtra(EXTRA_VERSION, -1L),
        )?.let { InstallMemory(context).raiseFloor(result.packageId!!, it) }

        HubInstall.get(context).flow.onResult(result)
    }

    companion object {
        /** Turns the result intent into an [InstallResult], without a live PackageInstaller. */
        @Suppress("DEPRECATION")
        fun resultOf(intent: Intent): InstallResult {
            // A missing status defaults to STATUS_FAILURE, which toEvent maps to Failed.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            // Without this launch intent, a pending user action maps to Failed, not NeedsUser.
            val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { launch ->
                object : SystemPrompt {
                    override fun open(from: Context) = from.startActivity(launch)
                }
            }
            return InstallResult(
                attemptId = intent.getLongExtra(EXTRA_ATTEMPT, -1L),
                packageId = intent.getStringExtra(EXTRA_PACKAGE),
                sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
                event = InstallStatus.toEvent(status, prompt),
                sha256 = intent.getStringExtra(EXTRA_SHA256),
            )
        }
    }
}
