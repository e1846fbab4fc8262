/*
 * Declares the injected factory that builds one AccountSetup tied to the caller's coroutine scope.
 */
package com.jaltenex.store.account

import android.app.Application
import kotlinx.coroutines.CoroutineScope

/**
 * The injected way to open one [AccountSetup], owned by the calling [CoroutineScope].
 */
interface AccountWiring {
    fun open(app: Application, scope: CoroutineScope): AccountSetup?
}
