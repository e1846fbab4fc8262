package com.jaltenex.store.install

import com.jaltenex.store.ui.InstallUi

/** Decides what may be announced after an install result, and with what. */
object Notices {

    /**
     * INSTALLED and NEEDS_ATTENTION are the only outcomes that produce an announcement.
     */
    enum class Kind { INSTALLED, NEEDS_ATTENTION }

    /** null = do not disturb. Only an installed, interrupted, blocked or permission-needing install is announced. */
    fun after(ui: InstallUi): Kind? = when (ui) {
        // Every other state, including any state added to InstallUi later, falls to null and stays
        // silent.
        InstallUi.Installed -> Kind.INSTALLED
        is InstallUi.Interrupted, is InstallUi.Blocked, InstallUi.NeedsPermission ->
            Kind.NEEDS_ATTENTION
        else -> null
    }

    /**
     * The title, or the package name when it is missing or blank, cut to 80
     * characters and wrapped in bidi isolation marks.
     */
    fun label(title: String?, pkg: String): String =
        "⁨${(title?.takeIf { it.isNotBlank() } ?: pkg).take(80)}⁩"

    /** Whether the announcement is used up: always unless a notification was wanted but not allowed. */
    fun usesUpAnnouncement(notify: Boolean, mayNotify: Boolean): Boolean = !notify || mayNotify
}
