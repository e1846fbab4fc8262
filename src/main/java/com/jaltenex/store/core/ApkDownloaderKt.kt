/*
 * Reads the stream to its end in 64 KiB blocks and returns its SHA-256 as hex, the form
 * ApkDownloader compares against manifest digests.
 */
package com.jaltenex.store.core

import java.io.InputStream
import java.security.MessageDigest

fun sha256Hex(input: InputStream): String {
    val d = MessageDigest.getInstance("SHA-256")
    val buf = ByteArray(64 * 1024)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        d.update(buf, 0, n)
    }
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
    return d.digest().joinToString("") { "%02x".format(it) }
}
