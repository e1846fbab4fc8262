/*
 * Validates a JSON object field by field and builds a KeyReplacementMessage; any failed check,
 * cast or lookup throws inside runCatching and becomes null.
 */
package com.jaltenex.store.core

import java.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object KeyReplacementParser {

    /** Returns null when [o] is not a well-formed key replacement message. */
    fun parse(o: JsonObject): KeyReplacementMessage? =
        runCatching {
            // The key set must equal FIELDS exactly, so a missing or extra field is rejected.
            require(o.keys == FIELDS)
            require(stringValue(o, "type") == KEY_REPLACEMENT_TYPE)
            val sequencePrim = o.getValue("sequence") as JsonPrimitive
            // A quoted number such as "5" is refused, and a fraction or out-of-range value makes
            // longOrNull null, so the assertion throws.
            require(!sequencePrim.isString)
            val sequence = sequencePrim.longOrNull!!
            require(sequence >= 1)
            // Canonical bytes are the object minus signature, keys sorted, as compact UTF-8 JSON.
            val message = KeyReplacementMessage(
                sequence = sequence,
                issuedAt = Instant.parse(stringValue(o, "issued_at")),
                replacesKeyId = stringValue(o, "replaces_key_id"),
                newKeyId = stringValue(o, "new_key_id"),
                newPublicKey = stringValue(o, "new_public_key"),
                signature = stringValue(o, "signature"),
                canonical = o.filterKeys { it != "signature" }.toSortedMap()
                    .let { JsonObject(it).toString().toByteArray(Charsets.UTF_8) },
                raw = o,
            )
            require(KEY_ID.matches(message.replacesKeyId) && KEY_ID.matches(message.newKeyId))
            require(parseP256PublicKey(message.newPublicKey) != null)
            message
        }.getOrNull()

    /**
     * Throws when the field is absent or not a JSON string, e.g. a number.
     */
    private fun stringValue(o: JsonObject, name: String): String {
        val prim = o.getValue(name) as JsonPrimitive
        require(prim.isString)
        return prim.content
    }
}
