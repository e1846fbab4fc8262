package com.jaltenex.store.core

/** The newest manifest previously accepted: the monotonic anti-replay baseline. */
data class SeenManifest(val versionCode: Long)
