package com.jaltenex.store.account

import android.app.Application
import kotlinx.coroutines.CoroutineScope

/** This build has no account: nothing is set up. */
object ReleaseAccountWiring : AccountWiring {
    override fun open(app: Application, scope: CoroutineScope): AccountSetup? = null
}
