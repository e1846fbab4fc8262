/*
 * Builds and posts the store's notifications: an ongoing download notification, a prompt to
 * confirm an install, a per-package install outcome and a summary of available updates. Each
 * builder first wraps the context with HubLocale.apply so that text follows the hub's language,
 * then calls channels before building. The download notification is returned to the caller to
 * post. The others go through post, which drops any exception. Taps open MainActivity, except the
 * updates summary, which opens UPDATES_ENTRY with a tab extra that opensUpdates recognises.
 */
package com.jaltenex.store.install

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.jaltenex.store.R
import com.jaltenex.store.core.localDigits
import com.jaltenex.store.data.AvailableUpdate
import com.jaltenex.store.ui.InstallUi
import com.jaltenex.store.ui.MainActivity

/**
 * Notifications for downloads, installs and available updates.
 */
object HubNotifications {

  /**
   * Channel ids must stay stable, because the system keeps each channel's settings under its id.
   */
  private const val CH_DOWNLOADS = "downloads"
  private const val CH_INSTALLS = "installs"
  private const val CH_UPDATES = "updates"

  /**
   * Fixed ids mean each new notification of one kind replaces the last one of that kind.
   */
  const val DOWNLOAD_ID = 1
  const val READY_ID = 2
  const val UPDATES_ID = 3

  /** Base for per-package outcome notification ids. */
  private const val OUTCOME_BASE = 100

  /** The updates entry component's class, held as a string. */
  const val UPDATES_ENTRY = "com.jaltenex.store.ui.UpdatesEntry"

  /** Extra naming the tab to open. */
  const val EXTRA_TAB = "com.jaltenex.store.TAB"
  const val TAB_UPDATES = "updates"

  /** Whether a component and tab are where the updates notification leads. */
  fun opensUpdates(componentClass: String?, tab: String?): Boolean =
    componentClass == UPDATES_ENTRY && tab == TAB_UPDATES

  private fun manager(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

  /**
   * This runs on every build, so channel names follow the current language. Creating a channel
   * with an existing id only updates its name and leaves other settings alone.
   */
  private fun channels(ctx: Context) = manager(ctx).run {
    createNotificationChannel(
      NotificationChannel(CH_DOWNLOADS, ctx.getString(R.string.channel_downloads), NotificationManager.IMPORTANCE_LOW)
    )
    createNotificationChannel(
      NotificationChannel(CH_INSTALLS, ctx.getString(R.string.channel_installs), NotificationManager.IMPORTANCE_DEFAULT)
    )
    createNotificationChannel(
      NotificationChannel(CH_UPDATES, ctx.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT)
    )
  }

  /** Opens the app, or the updates entry when a tab is given. */
  private fun openApp(ctx: Context, request: Int, tab: String? = null): PendingIntent =
    PendingIntent.getActivity(
      ctx,
      request,
      Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).apply {
        // PendingIntents are told apart by request code and intent, not by extras. The callers
        // pass different request codes (0, READY_ID, OUTCOME_BASE, UPDATES_ID), so
        // FLAG_UPDATE_CURRENT does not overwrite another kind's tap target.
        if (tab != null) {
          setClassName(ctx, UPDATES_ENTRY)
          putExtra(EXTRA_TAB, tab)
        } else {
          setClass(ctx, MainActivity::class.java)
        }
      },
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /** Never let a missing system service turn into a crash. */
  private fun post(ctx: Context, id: Int, n: Notification) = runCatching { manager(ctx).notify(id, n) }

  /**
   * Lives until the download finishes or is cancelled.
   */
  fun downloading(base: Context, pkg: String?, ui: InstallUi): Notification {
    val ctx = HubLocale.apply(base)
    channels(ctx)
    // The language tag is read from base rather than the wrapped context, and decides whether
    // digits are localised.
    val fa = HubLocale.tag(base) == "fa"

    // Only the Downloading state carries a percent. Every other state gets an indeterminate bar.
    val percent = (ui as? InstallUi.Downloading)?.percent

    // The percent is checked first, so a known percent always wins over a status text.
    val text = when {
      percent != null -> ctx.getString(
        R.string.downloading, percent.toString().localDigits(fa),
      )
      ui == InstallUi.WaitingForTurn -> ctx.getString(R.string.waiting_turn_title)
      ui is InstallUi.Reconnecting -> ctx.getString(R.string.reconnecting_title)
      ui == InstallUi.Verifying -> ctx.getString(R.string.verifying)
      else -> ctx.getString(R.string.loading)
    }

    // Cancel action goes straight to the download service.
    val stop = PendingIntent.getService(
      ctx, 0,
      Intent(ctx, DownloadService::class.java).setAction(DownloadService.ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE,
    )

    // For example, Downloading at 42 gives the downloading text with "42" in local digits and a
    // bar at 42 of 100. Verifying gives an indeterminate bar set to 0.
    return Notification.Builder(ctx, CH_DOWNLOADS)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(pkg?.let { titleOf(ctx, it) } ?: ctx.getString(R.string.app_name))
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(100, percent ?: 0, percent == null)
      .setContentIntent(openApp(ctx, 0))
      .addAction(Notification.Action.Builder(null, ctx.getString(R.string.cancel_download), stop).build())
      .build()
  }

  /** An install is waiting on the person to confirm it. */
  fun readyToConfirm(base: Context, pkg: String) {
    val ctx = HubLocale.apply(base)
    channels(ctx)
    post(
      ctx, READY_ID,
      Notification.Builder(ctx, CH_INSTALLS)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(titleOf(ctx, pkg))
        .setContentText(ctx.getString(R.string.notify_ready_body))
        .setAutoCancel(true)
        .setContentIntent(openApp(ctx, READY_ID))
        .build(),
    )
  }

  /** Removes the ready-to-confirm notification. */
  fun clearReady(base: Context) = runCatching { manager(base).cancel(READY_ID) }

  /**
   * What the user needs to know happened, posted once per install and auto-cancelled.
   */
  fun outcome(base: Context, pkg: String, ui: InstallUi) {
    // When Notices.after yields null for this state, nothing is posted and no channels are
    // touched.
    val kind = Notices.after(ui) ?: return
    val ctx = HubLocale.apply(base)
    channels(ctx)
    // The id is 100 plus the low 16 bits of the package name's hash, so it falls between 100 and
    // 65635. A later outcome for the same package replaces the earlier one.
    post(
      ctx,
      OUTCOME_BASE + (pkg.hashCode() and 0xFFFF),
      Notification.Builder(ctx, CH_INSTALLS)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(titleOf(ctx, pkg))
        .setContentText(
          ctx.getString(
            if (kind == Notices.Kind.INSTALLED) R.string.installed_title else R.string.notify_attention_body,
          ),
        )
        .setAutoCancel(true)
        .setContentIntent(openApp(ctx, OUTCOME_BASE))
        .build(),
    )
  }

  /**
   * "An update is available." On its own channel, and posted only when there is something to say.
   */
  fun updates(base: Context, found: List<AvailableUpdate>) {
    // An empty list posts nothing and leaves any earlier updates notification in place.
    if (found.isEmpty()) return
    val ctx = HubLocale.apply(base)
    channels(ctx)

    val fa = HubLocale.tag(base) == "fa"
    // At most three names.
    val names = found.take(3).joinToString(if (fa) "، " else ", ") {
      // The Persian title is used when present, otherwise the default title.
      Notices.label(if (fa) it.app.titleFa ?: it.app.title else it.app.title, it.app.packageId)
    }

    // UPDATES_ID is fixed, so each new summary replaces the previous one.
    post(
      ctx, UPDATES_ID,
      Notification.Builder(ctx, CH_UPDATES)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(
          ctx.resources.getQuantityString(
            R.plurals.notify_updates_title, found.size, found.size.toString().localDigits(fa),
          ),
        )
        .setContentText(names)
        .setAutoCancel(true)
        // Straight to the Updates tab.
        .setContentIntent(openApp(ctx, UPDATES_ID, tab = TAB_UPDATES))
        .build(),
    )
  }

  /** The app's display label for notifications. */
  private fun titleOf(ctx: Context, pkg: String): String? =
    Notices.label(InstallMemory(ctx).title(pkg), pkg)
}
