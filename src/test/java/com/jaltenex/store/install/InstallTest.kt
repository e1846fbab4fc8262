/*
 * Robolectric tests of the install path. They cover the download service's stop action, how
 * InstallFlow reads a download stopped by the user or by the system, the PackageInstaller handoff
 * with its result receiver, and the background update job with its notification. Most tests share
 * HubInstall's per-application singleton, whose instance field is cleared by reflection before
 * each test; its flow, running, screen and confirm state is read across the service, the receiver
 * and the flow. The second test builds a bare InstallFlow over FakePorts, so how the download ends
 * is the only thing that varies.
 */
package com.jaltenex.store.install

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.PersistableBundle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaltenex.store.R
import com.jaltenex.store.core.DownloadManifest
import com.jaltenex.store.core.DownloadResult
import com.jaltenex.store.core.ParsedManifest
import com.jaltenex.store.core.sha256Hex
import com.jaltenex.store.ui.Block
import com.jaltenex.store.ui.InstallFlow
import com.jaltenex.store.ui.InstallPorts
import com.jaltenex.store.ui.InstallUi
import com.jaltenex.store.ui.MainActivity
import com.jaltenex.store.ui.StoreViewModel
import com.jaltenex.store.ui.Tab
import java.io.File
import java.time.Instant
import okhttp3.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's JDK TLS fails to start once Conscrypt is the first provider
class InstallTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access reads the current singleton, which freshHub resets.
     */
    private val hub get() = HubInstall.get(app)

    @Before fun freshHub() {
        // HubInstall is a process singleton; each test's application gets its own.
        HubInstall::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test fun theNotificationsStopEndsTheInstallAsCancelled() {
        // begin creates the attempt that the service's stop action targets. running is set to 1
        // before the service starts and back to 0 at the end, so later tests do not see it.
        val attempt = hub.flow.begin("org.example.quicknotes")
        hub.running.value = 1
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        // The foreground notification must carry exactly one action, the stop, whose title follows
        // HubLocale's language.
        val stop = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals(HubLocale.apply(app).getString(R.string.cancel_download), stop.title)
        // Feeds the action's saved intent back to the service as a new start command, as a tap on
        // it would.
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        assertTrue(attempt.stopped)
        // Running the already stopped attempt must end in Cancelled.
        hub.flow.run(attempt)
        assertEquals(InstallUi.Cancelled, hub.screen.value.ui)
        hub.running.value = 0
    }

    @Test fun aStopDuringTheDownloadEndsAsCancelledUnlessTheSystemStoppedIt() {
        // (how the download ends, stopped by the system) → what the flow shows
        val cases = listOf(
            Pair(DownloadResult.Stopped(10), false) to InstallUi.Cancelled,
            Pair(DownloadResult.Interrupted(10), false) to InstallUi.Cancelled,
            Pair(DownloadResult.Stopped(10), true) to InstallUi.Interrupted(10),
        )
        // A user stop gives Cancelled whether the download reports Stopped or Interrupted. Only a
        // stop by the system keeps Interrupted(10).
        for ((case, expected) in cases) {
            val shown = mutableListOf<InstallUi>()
            lateinit var flow: InstallFlow
            // flow is lateinit because the fake's download lambda stops the very flow it belongs
            // to. The second callback collects each shown state, so the last one is the outcome.
            flow = InstallFlow(FakePorts { if (case.second) flow.stopBySystem() else flow.stop(); case.first }, { shown += it }, {})
            flow.run(flow.begin("org.example.words"))
            assertEquals(expected, shown.last())
        }
    }

    @Test fun theHandoffCommitsASessionAndTheReceiverReportsTheOutcome() {
        val pkg = "org.example.words"
        // The APK and its SHA-256 come from a file on disk. 21 is the version code passed along
        // with them.
        val apk = File("stubs/data/apk/$pkg.apk")
        val sha = apk.inputStream().use(::sha256Hex)
        val attempt = hub.flow.begin(pkg)
        InstallHandoff.commit(app, apk, pkg, sha, 21, attempt.id)
        // Robolectric's PackageInstaller records the created session, so exactly one must exist,
        // and it must be for pkg.
        assertEquals(pkg, app.packageManager.packageInstaller.allSessions.single().appPackageName)

        // Builds the same result intent the handoff uses, adds a status and a confirm intent, and
        // hands it straight to the receiver.
        fun report(status: Int) = InstallResultReceiver().onReceive(app, InstallHandoff.resultIntent(app, attempt.id, pkg, 21, sha)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        // A pending user action keeps the Handoff screen and exposes a confirm intent.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(InstallUi.Handoff, hub.screen.value.ui)
        assertNotNull(hub.confirm.value)
        report(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(InstallUi.Blocked(Block.CONFLICT, code = "INSTALL_FAILED_CONFLICT"), hub.screen.value.ui)
        // A failure must not raise the floor: it stays at 0 until success sets it to 21.
        assertEquals(0L, InstallMemory(app).floor(pkg))
        report(PackageInstaller.STATUS_SUCCESS)
        assertEquals(InstallUi.Installed, hub.screen.value.ui)
        assertEquals(21L, InstallMemory(app).floor(pkg))
    }

    @Test fun theBackgroundCheckPostsUpdatesAndItsTapOpensTheUpdatesTab() {
        // Recording 500 for calendar makes the catalogue's newer calendar an update for the job to
        // find.
        InstallMemory(app).raiseFloor("org.example.calendar", 500)
        val job = Robolectric.buildService(UpdateCheckJob::class.java).create().get()
        job.onStartJob(JobParameters(null, null, UpdateCheck.JOB_ID, PersistableBundle(), Bundle(), null, 0,
            false, false, false, null, null, null))
        // The job ends asynchronously, so the test polls every 50 ms, for up to 20 seconds, until
        // the job is finished.
        val end = System.currentTimeMillis() + 20_000
        while (!shadowOf(job).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(50)

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(HubNotifications.UPDATES_ID)
        // savedIntent is the intent behind the notification's PendingIntent, which is what a tap
        // would launch.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.jaltenex.store.ui.UpdatesEntry", tap.component?.className)
        // Launching MainActivity with that intent must select the UPDATES tab in its view model.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(Tab.UPDATES, ViewModelProvider(activity)[StoreViewModel::class.java].tab.value)
    }

    /** Ports where the manifest passes and [download] decides how the download ends. */
    private class FakePorts(val download: () -> DownloadResult) : InstallPorts {
        /**
         * The manifest the fake returns on every manifest call, for words at version code 21, the
         * same package the test begins.
         */
        val m = DownloadManifest("org.example.words", 21, "https://appstore.example/a.apk", "a".repeat(64), 100,
            "b".repeat(64), null, false, Instant.now(), Instant.now().plusSeconds(900), "k", "s")
        override fun pageShown(pkg: String) = true
        override fun floor(pkg: String) = 0L
        override fun installed(pkg: String) = null
        override fun seen(pkg: String) = null
        override fun rememberSeen(pkg: String, seen: com.jaltenex.store.core.SeenManifest) {}
        override fun raiseFloor(pkg: String, versionCode: Long) {}
        override fun manifest(pkg: String, onCall: (Call) -> Unit) = ParsedManifest(m, ByteArray(0))
        /**
         * A null policy result and the true answers from pageShown, signerAuthoritative and
         * canRequestInstalls let the flow get through to the download.
         */
        override fun policy(parsed: ParsedManifest, pkg: String, floor: Long) = null
        override fun signerAuthoritative(m: DownloadManifest) = true
        override fun bytesKept(m: DownloadManifest) = 0L
        /**
         * Delegates to the test's lambda, which stops the flow and then returns the chosen ending.
         */
        override fun download(m: DownloadManifest, onProgress: (Long) -> Unit, stopped: () -> Boolean, onCall: (Call) -> Unit) =
            download()
        override fun deleteDownload(sha256: String) {}
        override fun sweep(keepSha256: String?) {}
        override fun apkFacts(apk: File) = null
        override fun canRequestInstalls() = true
        override fun commit(apk: File, m: DownloadManifest, attemptId: Long, stopped: () -> Boolean) {}
        override fun abandon(sessionId: Int) {}
        override fun keepOutcome(pkg: String, ui: InstallUi) {}
        override fun takeOutcome(pkg: String) = null
    }

    companion object {
        /**
         * Starts StoreStandIn once for the class, since manifests and the update check call it.
         */
        @JvmStatic @BeforeClass fun standIn() { standin.StoreStandIn.start() }
    }
}
