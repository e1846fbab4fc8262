/*
 * Hosts the store's Compose UI and carries out the system actions it asks for: the notification
 * prompt, uninstalling, settings pages, pending install confirmations and sign-in pages. Each
 * action runs through launchGuarded, so a page that fails to open is logged and, where there is a
 * failure callback, reported to StoreViewModel. Some state passes through the view model between
 * launching and the result, such as the package being uninstalled and the pending confirmation.
 * The start and stop hooks tell HubInstall whether the screen is visible, and new intents can
 * switch to the updates tab or deliver a sign-in result.
 */
package com.jaltenex.store.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jaltenex.store.install.HubInstall
import com.jaltenex.store.install.HubLocale
import com.jaltenex.store.install.HubNotifications
import com.jaltenex.store.install.UpdateCheck
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val vm: StoreViewModel by viewModels()
    /** Whether notifications are enabled; re-read on every start and after the permission prompt. */
    private val mayNotify = mutableStateOf(true)

    private fun readNotifyState() {
        mayNotify.value = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    /**
     * The callback ignores the granted flag and re-reads the system setting, so mayNotify reflects
     * what the system actually allows.
     */
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { readNotifyState() }

    internal fun requestNotifications() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Asks only on API 33+ while the permission is not granted, and only if it was never asked
        // before or the system wants a rationale shown. In every other case it opens the app's
        // notification settings. Example: after a first denial the rationale is true, so it asks
        // again; after a second denial the rationale is false and notify_asked is set, so it opens
        // settings.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            (!prefs.getBoolean("notify_asked", false) ||
                shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS))
        ) {
            // The flag is set before launching, so a later call after a final denial goes to
            // settings and does not show a prompt that cannot appear.
            prefs.edit().putBoolean("notify_asked", true).apply()
            askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            launchGuarded({ startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)) }) { e ->
                Log.w("JaltenexInstall", "notification settings did not open", e)
            }
        }
    }

    /** Result of the uninstall — the package it was for is only reported removed when the
     *  delete went through (a cancelled confirmation leaves it as it was). */
    private val uninstaller = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val pkg = vm.uninstalling
        // The package is cleared before the check, so a later result can never act on this
        // package.
        vm.uninstalling = null
        if (pkg != null && r.resultCode == RESULT_OK) vm.onUninstalled(pkg)
    }

    internal fun uninstall(pkg: String) {
        // The result callback gets no package, so the package is kept here for it; the failure
        // path clears it again.
        vm.uninstalling = pkg
        val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$pkg"))
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        launchGuarded({ uninstaller.launch(intent) }) { e ->
            vm.uninstalling = null; Log.w("JaltenexSuspensions", "uninstaller did not open", e)
        }
    }

    /** Android's own app-info page for a package. */
    internal fun appInfo(pkg: String) {
        launchGuarded({ startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$pkg"))) }) { e ->
            Log.w("JaltenexSuspensions", "app info did not open", e)
        }
    }

    override fun attachBaseContext(base: Context) {
        // Sets the default locale to the stored tag before the wrapped context is attached, so
        // Locale.getDefault() and the resources agree on the language.
        Locale.setDefault(Locale.forLanguageTag(HubLocale.tag(base)))
        super.attachBaseContext(HubLocale.apply(base))
    }

    internal fun toggleLanguage() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // A missing value counts as "fa", so the first toggle switches to "en".
        val next = if (prefs.getString("lang", "fa") == "fa") "en" else "fa"
        // commit writes synchronously, so the new value is stored before recreate() builds the
        // activity again.
        prefs.edit().putString("lang", next).commit()
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs for restored activities too; openTabFrom removes the extra, so the same intent does
        // not switch tabs twice.
        openTabFrom(intent)
        // A restored activity already handled its launch intent's sign-in result.
        if (savedInstanceState == null) signInReturnFrom(intent)
        UpdateCheck.schedule(this)
        // Open each pending system confirmation once, while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collects only while started. Resetting confirm to null right away keeps a
                // restarted collection from opening the same confirmation again.
                vm.confirm.filterNotNull().collect { pending ->
                    vm.confirm.value = null
                    // The prompt is being opened now, so the ready notification is no longer needed.
                    HubNotifications.clearReady(this@MainActivity)
                    HubInstall.get(this@MainActivity).confirmationOpened()
                    launchGuarded({ pending.open(this@MainActivity) }) { e ->
                        Log.w("JaltenexInstall", "confirmation did not open", e)
                        vm.onConfirmationFailed()
                    }
                }
            }
        }
        // Open each new sign-in page the account model asks for and report back what was opened.
        vm.account?.let { setup ->
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // distinctUntilChanged opens each requested page once, even when other parts
                    // of the UI state change; filterNotNull skips states with no page.
                    setup.model.ui.map { it.openPage }.distinctUntilChanged()
                        .filterNotNull().collect { request ->
                            setup.model.pageOpened(setup.browser.open(this@MainActivity, request))
                        }
                }
            }
        }
        setContent {
            StoreApp(vm, ::toggleLanguage, mayNotify.value, ::requestNotifications,
                openSettings = {
                    launchGuarded({
                        startActivity(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        ))
                    }) { e ->
                        Log.w("JaltenexInstall", "settings did not open", e)
                        vm.onSettingsFailed()
                    }
                },
                onUninstall = ::uninstall,
                onAppInfo = ::appInfo,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openTabFrom(intent)
        signInReturnFrom(intent)
    }

    private fun openTabFrom(i: Intent?) {
        // The extra is removed so that handling the same intent again does not switch tabs a
        // second time.
        if (i != null && HubNotifications.opensUpdates(i.component?.className, i.getStringExtra(HubNotifications.EXTRA_TAB))) {
            i.removeExtra(HubNotifications.EXTRA_TAB)
            vm.selectTab(Tab.UPDATES)
        }
    }

    // Tell the installer whether a screen of ours is visible.
    override fun onStart() {
        // Notification state is re-read here because the user may have changed it in system
        // settings while away.
        super.onStart(); HubInstall.get(this).visible = true; readNotifyState()
    }

    override fun onStop() {
        // Visibility is cleared before super.onStop, the reverse of the order in onStart.
        HubInstall.get(this).visible = false; super.onStop()
    }

    override fun onResume() {
        super.onResume()
        vm.onResumed()
        vm.account?.model?.onHubResumed()
    }

    private fun signInReturnFrom(i: Intent?) {
        // Only ACTION_VIEW intents that carry a data string are treated as a sign-in return.
        if (i?.action != Intent.ACTION_VIEW) return
        val result = i.dataString ?: return
        // Consume the result so the same intent isn't handled twice.
        i.data = null
        vm.onSignInReturn(result)
    }
}
