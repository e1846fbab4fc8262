/*
 * Builds the OkHttp client used for hub requests.
 */
package com.jaltenex.store.core

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Shared client settings for calls to the store hub. */
object HubHttp {
    /**
     * Each call builds a separate client: 20 s to connect, 30 s per read.
     */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // Don't follow redirects that switch between HTTP and HTTPS.
        .followSslRedirects(false)
        .build()
}
