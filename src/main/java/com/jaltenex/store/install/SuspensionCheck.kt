package com.jaltenex.store.install

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.jaltenex.store.data.SuspendedApp
import com.jaltenex.store.data.SuspensionCopy
import com.jaltenex.store.data.SuspensionFeed
import com.jaltenex.store.data.SuspensionMatcher
import com.jaltenex.store.data.SuspensionWatch

/**
 * Suspensions against what is installed: against the version that is on the
 * device, as PackageManager reports it.
 *
 * This knows no UI: the caller decides whether the attention goes up as a
 * dialog, card or notification.
 */
object SuspensionCheck {

    class Fetched(val feed: SuspensionFeed, val copy: List<SuspensionCopy>)

    /** Fetches nothing if the Hub has installed no apps. */
    fun fetch(ctx: Context): Fetched? {
        val install = HubInstall.get(ctx)
        /**
         * With no Hub-installed apps, nothing is fetched and null is returned.
         */
        if (install.memory.installedByHub().isEmpty()) return null
        return Fetched(SuspensionMatcher.fetchAll(install.suspensions), install.suspensions.reasons())
    }

    fun match(ctx: Context, fetched: Fetched): List<SuspendedApp> {
        val install = HubInstall.get(ctx)
        // This is filled as a side effect of the version lookup below. It then supplies the
        // installed versionName for each warning.
        val versionNames = mutableMapOf<String, String?>()
        val installedVersions = SuspensionWatch.installedVersions(
            install.memory.installedByHub(),
            install.memory.hiddenUpdates(),
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R,
        ) { pkg ->
            val info: PackageInfo? = try {
                // Flags 0 are enough here, because only the version fields are read.
                ctx.packageManager.getPackageInfo(pkg, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                // An uninstalled package yields a null version code and a null versionName.
                null
            }
            versionNames[pkg] = info?.versionName
            @Suppress("DEPRECATION")
            info?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() }
        }
        // A package the lookup never reached has no entry, so its installedVersion stays null.
        return SuspensionWatch.warnings(SuspensionMatcher.match(fetched.feed, installedVersions), fetched.copy)
            .map { it.copy(title = install.memory.title(it.packageId), versionName = versionNames[it.packageId]) }
    }
}
