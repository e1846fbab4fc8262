package com.jaltenex.store.install

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.jaltenex.store.data.UpdateScan
import com.jaltenex.store.data.UpdateScanner
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * One update check: scan the apps installed through the hub against the
 * catalogue, record when it ran, and, only when asked, announce what is
 * new. Run by [UpdateCheckJob] in the background and from the app.
 */
object UpdateCheck {
  /** Scheduler id of the periodic update check. */
  const val JOB_ID = 7301

  /**
   * Check for updates. When [notify] is true, newly available updates
   * are announced as a notification.
   */
  fun run(ctx: Context, notify: Boolean): UpdateScan {
    // The signing keys are refreshed before anything is tracked or scanned.
    val install = HubInstall.get(ctx)
    install.refreshSigningKeys()
    val tracked = UpdateScanner.tracked(
      installedByHub = install.memory.installedByHub(),
      hidden = install.memory.hiddenUpdates(),
      // Below Android 11 the installed version is looked up per package.
      lookupIsReliable = Build.VERSION.SDK_INT < Build.VERSION_CODES.R,
      visible = { pkg ->
        runCatching { PackageFacts.installed(ctx, pkg) }.getOrNull()?.versionCode
      },
    )
    val scan = UpdateScanner.scan(tracked) { cursor -> install.catalogue.list(null, cursor) }
    // Recorded only after the scan returns, so a scan that throws leaves the last check time
    // unchanged.
    install.memory.markUpdateCheck(Instant.now())

    // Only updates whose version is not already among the notified versions count as fresh.
    val fresh = UpdateScanner.newlyAvailable(
      scan.updates, install.memory.notifiedVersions(),
    )
    val audible = ctx.getSystemService(NotificationManager::class.java)
      .areNotificationsEnabled()
    // Marked only when this notify and audible pair uses up the announcement; otherwise the same
    // updates stay fresh on the next check.
    if (Notices.usesUpAnnouncement(notify = notify, mayNotify = audible)) {
      // An update with no version code is recorded as version 0.
      install.memory.markNotified(fresh.associate { it.app.packageId to (it.app.versionCode ?: 0L) })
    }
    if (notify) HubNotifications.updates(ctx, fresh)
    return scan
  }

  /**
   * Schedule the periodic update check: every 12 hours with 4 hours of
   * flex, on any network, kept across reboots.
   */
  fun schedule(ctx: Context) {
    val scheduler = ctx.getSystemService(JobScheduler::class.java)
    // Left alone when already scheduled, so its period is not restarted.
    if (scheduler.getPendingJob(JOB_ID) != null) return
    try {
      val accepted = scheduler.schedule(
        JobInfo.Builder(JOB_ID, ComponentName(ctx, UpdateCheckJob::class.java))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(TimeUnit.HOURS.toMillis(12), TimeUnit.HOURS.toMillis(4))
          .setPersisted(true)
          .build(),
      )
      // A refusal leaves nothing pending, so the next call to schedule tries again.
      if (accepted != JobScheduler.RESULT_SUCCESS) {
        Log.w("JaltenexUpdates", "update check refused by the scheduler")
      }
    } catch (e: Throwable) {
      // A failure to schedule is only logged.
      Log.w("JaltenexUpdates", "update check not scheduled", e)
    }
  }
}
