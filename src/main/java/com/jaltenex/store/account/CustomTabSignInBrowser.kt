/*
 * Opens a sign-in URL in a Custom Tab only after checking that it has a host and an allowed
 * scheme, and returns whether the launch happened.
 */
package com.jaltenex.store.account

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Production [SignInBrowser]: opens the https:// authorization URL in a Custom Tab, scheme-checked
 * fail-closed first.
 */
internal class CustomTabSignInBrowser(
    /** The cleartext-allowed predicate for a host, consulted only when the scheme is http. The
     * default (false) accepts https only. */
    private val allowsCleartext: (String) -> Boolean = { false },
) : SignInBrowser {
    override fun open(context: Context, url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        val allowed = uri.scheme == "https" || (uri.scheme == "http" && allowsCleartext(host))
        if (!allowed) return false
        val tab = CustomTabsIntent.Builder()
            .setShowTitle(true)
            // No share action for the authorization URL.
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setUrlBarHidingEnabled(false)
            .build()
        // Returns false rather than throwing when no activity can host the tab, so callers see one
        // boolean outcome.
        return try {
            tab.launchUrl(context, uri)
            true
        } catch (e: ActivityNotFoundException) {
            // No activity to host the Custom Tab.
            false
        }
    }
}
