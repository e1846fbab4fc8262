package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.install.HubInstall

/**
 * The install state to show for [app]: the current install screen if it is about this app, else the last one if that was, else idle.
 */
internal fun selectInstallUi(app: CatalogueApp?, screen: HubInstall.Screen, last: HubInstall.Screen?): InstallUi =
    when {
        app == null -> InstallUi.Idle
        // The current screen is checked before the last one, so it wins when both name this app.
        screen.pkg == app.packageId -> screen.ui
        last != null && last.pkg == app.packageId -> last.ui
        else -> InstallUi.Idle
    }
