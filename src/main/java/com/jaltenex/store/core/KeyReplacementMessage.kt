/*
 * Holds one parsed message: its field values, canonical bytes without the signature, and the
 * source JSON.
 */
package com.jaltenex.store.core

import java.time.Instant

import kotlinx.serialization.json.JsonObject

class KeyReplacementMessage(
    val sequence: Long,
    val issuedAt: Instant,
    val replacesKeyId: String,
    val newKeyId: String,
    val newPublicKey: String,
    val signature: String,
    val canonical: ByteArray,
    val raw: JsonObject,
)
