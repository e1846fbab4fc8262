package com.jaltenex.store.account

import android.content.Context

/** How this build opens the sign-in URL. */
fun interface SignInBrowser {
    fun open(context: Context, url: String): Boolean
}
