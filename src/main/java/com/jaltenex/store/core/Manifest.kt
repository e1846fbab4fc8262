package com.jaltenex.store.core

/** Hard cap on APK download size. */
const val MAX_APK_BYTES: Long = 100L * 1024L * 1024L

/** Hard cap on the number of signer ancestor pins. */
private const val MAX_SIGNER_ANCESTORS = 64

/**
 * Exactly 64 lowercase hex characters; uppercase digests never match.
 */
internal val SHA256 = Regex("^[0-9a-f]{64}$")
