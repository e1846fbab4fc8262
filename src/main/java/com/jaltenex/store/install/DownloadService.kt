package com.jaltenex.store.install

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service that mirrors [HubInstall] into a progress notification while downloads
 * run, offers to stop them, and stops itself once none are running.
 */
class DownloadService : Service() {
    /**
     * Service callbacks and watch() both run on the main thread, so lastPosted and stopped are
     * never touched concurrently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watching: Job? = null
    // The most recent start id, handed to stopSelfResult() so a stop is refused when a
    // newer start has arrived since.
    @Volatile private var lastStartId = 0

    // When the progress notification was last posted.
    private var lastPosted = 0L
    /**
     * Set once the service has begun stopping, so a second idle check, from watch() or a later
     * start, does nothing.
     */
    private var stopped = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val hub = HubInstall.get(this)
        val first = hub.screen.value
        // Failing to enter the foreground is logged, not fatal.
        runCatching {
            val notification = HubNotifications.downloading(this, first.pkg, first.ui)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(HubNotifications.DOWNLOAD_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(HubNotifications.DOWNLOAD_ID, notification)
            }
        }.onFailure { Log.w("JaltenexInstall", "not in the foreground", it) }
        // The stop is handled after entering the foreground, so even a stop-only start meets that
        // requirement.
        if (intent?.action == ACTION_STOP) hub.flow.stop()
        // One collector per instance; later starts reuse it.
        if (watching == null) watching = scope.launch { watch(hub) }
        // A start that arrives after downloads finished stops straight away.
        stopIfIdle(hub)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun watch(hub: HubInstall) = combine(hub.screen, hub.running) { screen, count ->
        screen to count
    }.collect { (screen, count) ->
        if (count > 0) {
            val now = System.currentTimeMillis()
            // At most one post per 1000 ms; a change at 400 ms after a post is dropped, not
            // queued.
            if (now - lastPosted >= POST_EVERY_MILLIS) {
                lastPosted = now
                runCatching {
                    getSystemService(NotificationManager::class.java)
                        .notify(HubNotifications.DOWNLOAD_ID, HubNotifications.downloading(this, screen.pkg, screen.ui))
                }
            }
        } else {
            stopIfIdle(hub)
        }
    }

    /** Stops the service once no downloads are running, unless a start newer than
     *  [lastStartId] has arrived, in which case stopSelfResult() refuses the stop. */
    private fun stopIfIdle(hub: HubInstall) {
        // stopSelfResult() is called only when idle; false means a newer start arrived, so the
        // service keeps running.
        if (stopped || hub.running.value > 0 || !stopSelfResult(lastStartId)) return
        stopped = true
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearNotification()
        scope.cancel()
    }

    /**
     * The service must stop promptly after this call or the system treats it as a failure.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // The system's foreground time limit is reached: report the stop before the
        // service goes.
        HubInstall.get(this).flow.stopBySystem()
        stopped = true
        scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearNotification()
        stopSelf()
    }

    override fun onDestroy() {
        // Covers destruction that did not go through stopIfIdle().
        scope.cancel()
        clearNotification()
        super.onDestroy()
    }

    private fun clearNotification() = runCatching {
        getSystemService(NotificationManager::class.java).cancel(HubNotifications.DOWNLOAD_ID)
    }

    companion object {
        const val ACTION_STOP = "com.jaltenex.store.STOP_DOWNLOAD"
        private const val POST_EVERY_MILLIS = 1000L

        fun start(ctx: Context) {
            // A refused start is logged instead of propagating to the caller.
            runCatching { ctx.startForegroundService(Intent(ctx, DownloadService::class.java)) }
                .onFailure { Log.w("JaltenexInstall", "download service not started", it) }
        }
    }
}
