package com.jaltenex.store.core

import java.time.Instant

/** A signed download manifest for one APK release. */
data class DownloadManifest(
    val packageId: String,
    val versionCode: Long,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val signerCertSha256: String,
    val minSdk: Int?,
    val devOnly: Boolean,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val keyId: String,
    val signature: String,
    val signerAncestorsSha256: List<String> = emptyList(),
)
