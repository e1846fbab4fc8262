package com.jaltenex.store.install

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

// Intent extra keys for install attempt metadata.
internal const val EXTRA_ATTEMPT = "com.jaltenex.store.ATTEMPT"
internal const val EXTRA_PACKAGE = "com.jaltenex.store.PACKAGE"
internal const val EXTRA_VERSION = "com.jaltenex.store.VERSION"
internal const val EXTRA_SHA256 = "com.jaltenex.store.SHA256"

/**
 * From API 28, signingInfo carries the rotation history. Older levels have only the signatures
 * array.
 */
internal val SIGNING_FLAG: Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

/**
 * Lowercase hex, 64 characters per key. For example, byte 0x0f becomes "0f".
 */
private fun digest(signature: Signature): String =
    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }

// The signingInfo is not guaranteed: packages without certificate metadata
// return null here, which yields empty sets.
@Suppress("DEPRECATION")
internal fun signerSets(info: PackageInfo): Pair<Set<String>, Set<String>> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val si = info.signingInfo ?: return emptySet<String>() to emptySet()
        if (si.hasMultipleSigners()) {
            val all = si.apkContentsSigners.map(::digest).toSet()
            all to emptySet() // several signers: no rotation history
        } else {
            // Signing history in order: oldest first, last = current key.
            val history = si.signingCertificateHistory.map(::digest)
            // A one-entry history puts the same key in both sets. An empty history gives two empty
            // sets.
            setOfNotNull(history.lastOrNull()) to history.toSet()
        }
    } else {
        (info.signatures?.map(::digest)?.toSet() ?: emptySet()) to emptySet()
    }

/**
 * From P, longVersionCode includes versionCodeMajor in its upper 32 bits.
 */
@Suppress("DEPRECATION")
internal fun code(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
