/*
 * Checks under Robolectric that the store's components are declared and its strings resolve for
 * each locale. The service, job, receiver and activity lookups each throw if the component is
 * missing, which fails the test. The update job must require BIND_JOB_SERVICE, and UpdatesEntry
 * must target MainActivity. Then English and Persian configuration contexts are built to read the
 * retry string.
 */
package com.jaltenex.store

import android.content.ComponentName
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun componentsAndStringsResolve() {
        val pm = context.packageManager
        pm.getServiceInfo(ComponentName(context, "com.jaltenex.store.install.DownloadService"), 0)
        assertEquals("android.permission.BIND_JOB_SERVICE",
            pm.getServiceInfo(ComponentName(context, "com.jaltenex.store.install.UpdateCheckJob"), 0).permission)
        pm.getReceiverInfo(ComponentName(context, "com.jaltenex.store.install.InstallResultReceiver"), 0)
        assertEquals("com.jaltenex.store.ui.MainActivity",
            pm.getActivityInfo(ComponentName(context, "com.jaltenex.store.ui.UpdatesEntry"), 0).targetActivity)
        val en = context.createConfigurationContext(Configuration().apply { setLocale(Locale.ENGLISH) })
        val fa = context.createConfigurationContext(Configuration().apply { setLocale(Locale.forLanguageTag("fa")) })
        assertEquals("Try again", en.getString(R.string.retry))
        // Checking only that the two differ means a Persian string that falls back to English
        // fails the test.
        assertNotEquals(en.getString(R.string.retry), fa.getString(R.string.retry))
    }
}
