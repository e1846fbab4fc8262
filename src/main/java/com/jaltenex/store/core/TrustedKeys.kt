package com.jaltenex.store.core

import java.security.PublicKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Governs the signature path carrying downloads. A manifest is TRUSTED only when its
 * key id matches the active one and its P-256 signature verifies; a manifest naming
 * another key is UNKNOWN_KEY, one whose bytes do not verify is BAD_SIGNATURE.
 * Until attached AND on a configured installation there is no key and
 * nothing verifies.
 */
class TrustedKeys(private val anchors: TrustAnchors) {

    /**
     * Immutable snapshot. Replacements build a new instance, so a rejected or unsaved feed leaves
     * the current one untouched.
     */
    private class Active(
        val sequence: Long,
        val keyId: String,
        val keyBase64: String,
        val key: PublicKey,
        val retiredIds: Set<String>,
        val retiredKeys: Set<String>,
        val chain: List<KeyReplacementMessage>
    )

    /**
     * Null means nothing verifies. It is set only by a successful attach or a persisted accept.
     */
    private var active: Active? = null
    private var store: KeyStateStore? = null

    /**
     * Called only once anchors.configured has held, so signing and backup are non-null here.
     */
    private fun start() = Active(
        anchors.baselineSequence,
        anchors.signingKeyId,
        anchors.signingKeyBase64,
        anchors.signing!!,
        anchors.retiredKeyIds,
        anchors.retiredPublicKeys,
        emptyList()
    )

    /**
     * Checks a message against the ACTIVE state; null when it may be applied.
     */
    private fun check(a: Active, m: KeyReplacementMessage): KeyReplacementDecision? = when {
        // Only a jump past the next number is a gap. With the active key at sequence 3, message 5
        // is GAP and message 4 may apply. Callers deal with sequences at or below the current one
        // before this check.
        m.sequence > a.sequence + 1 -> KeyReplacementDecision.GAP
        // A replacement must name the key that is active now, not any earlier key.
        m.replacesKeyId != a.keyId -> KeyReplacementDecision.WRONG_KEY
        (
            m.newKeyId == a.keyId ||
                m.newPublicKey == a.keyBase64 ||
                m.newKeyId in a.retiredIds ||
                m.newPublicKey in a.retiredKeys ||
                // The new key must parse and must not be the backup key.
                parseP256PublicKey(m.newPublicKey)?.encoded
                    ?.let { !it.contentEquals(anchors.backup!!.encoded) } != true
            ) -> KeyReplacementDecision.RETIRED_KEY
        else -> null
    }

    /**
     * The outgoing id and key move into the retired sets, so neither can return later. The parse
     * cannot fail because check already required it.
     */
    private fun advance(a: Active, m: KeyReplacementMessage) = Active(
        m.sequence,
        m.newKeyId,
        m.newPublicKey,
        parseP256PublicKey(m.newPublicKey)!!,
        a.retiredIds + a.keyId,
        a.retiredKeys + a.keyBase64,
        a.chain + m
    )

    /** Replay the persisted key replacement chain on top of the anchors. */
    @Synchronized
    fun attach(s: KeyStateStore): Boolean {
        store = s
        // Cleared first, so a failed attach leaves nothing verifying, even after an earlier
        // successful attach.
        active = null
        if (!anchors.configured) return false
        // A load that throws fails closed. A null result means no saved chain, and the baseline
        // anchors become active.
        val raw = runCatching { s.load() }.getOrElse { return false } ?: return start().let {
            active = it
            true
        }
        val entries = runCatching { Json.parseToJsonElement(raw) as? JsonArray }
            .getOrNull() ?: return false
        var a = start()
        for (entry in entries) {
            val message = (entry as? JsonObject)?.let(KeyReplacementParser::parse) ?: return false
            // The anchors already cover these entries. With baseline 5, saved entries 4 and 5 are
            // skipped and the next entry must be 6.
            if (message.sequence <= anchors.baselineSequence) continue
            // Stored entries are re-verified under the backup key rather than taken on trust from
            // storage.
            if (!signatureValid(
                    anchors.backup!!,
                    message.canonical,
                    message.signature
                )
            ) return false
            // Any gap, duplicate or rejected entry invalidates the whole stored chain.
            if (message.sequence != a.sequence + 1 || check(a, message) != null) return false
            a = advance(a, message)
        }
        active = a
        return true
    }

    /** The anchored key id to pin on a download, or null when inactive (so nothing can verify). */
    @Synchronized
    fun currentKeyId(): String? = active?.keyId

    /** Verify a manifest under the ACTIVE key. Never falls back to the baseline anchor. */
    @Synchronized
    fun verifyManifest(m: DownloadManifest, canonical: ByteArray): TrustDecision {
        val a = active ?: return TrustDecision.UNKNOWN_KEY
        if (m.keyId != a.keyId) return TrustDecision.UNKNOWN_KEY
        return if (signatureValid(a.key, canonical, m.signature)) TrustDecision.TRUSTED
        else TrustDecision.BAD_SIGNATURE
    }

    /** Accept an ordered feed; the new state takes effect only once the chain is persisted. */
    @Synchronized
    fun accept(feed: String): List<KeyReplacementDecision> {
        val a0 = active ?: return listOf(KeyReplacementDecision.NOT_CONFIGURED)
        // The limit counts UTF-8 bytes, not characters. Feeds are also capped at 32 entries.
        if (feed.toByteArray(Charsets.UTF_8).size > MAX_KEY_REPLACEMENT_FEED_BYTES) {
            return listOf(KeyReplacementDecision.MALFORMED)
        }
        val entries = runCatching { Json.parseToJsonElement(feed) as? JsonArray }
            .getOrNull()?.takeIf { it.size <= MAX_FEED_MESSAGES }
            ?: return listOf(KeyReplacementDecision.MALFORMED)
        var a = a0
        val decisions = mutableListOf<KeyReplacementDecision>()
        for (entry in entries) {
            val message = (entry as? JsonObject)?.let(KeyReplacementParser::parse)
            val d = when {
                message == null -> KeyReplacementDecision.MALFORMED
                // The baseline check runs before the signature, but a stale message above the
                // baseline must still verify. A forged one is FORGED, not ROLLBACK.
                message.sequence <= anchors.baselineSequence -> KeyReplacementDecision.SUPERSEDED
                !signatureValid(
                    anchors.backup!!,
                    message.canonical,
                    message.signature
                ) -> KeyReplacementDecision.FORGED
                // An exact canonical match with an applied entry is a REPLAY. Any other
                // already-covered sequence is a ROLLBACK.
                message.sequence <= a.sequence ->
                    if (a.chain.any { it.canonical.contentEquals(message.canonical) }) {
                        KeyReplacementDecision.REPLAY
                    } else {
                        KeyReplacementDecision.ROLLBACK
                    }
                else -> check(a, message) ?: KeyReplacementDecision.APPLIED
            }
            decisions += d
            // Skipped decisions continue the feed, while any rejection stops it. Later entries get
            // no decision, so the list can be shorter than the feed.
            if (d == KeyReplacementDecision.APPLIED) {
                a = advance(a, message!!)
            } else if (d == KeyReplacementDecision.REPLAY ||
                d == KeyReplacementDecision.ROLLBACK ||
                d == KeyReplacementDecision.SUPERSEDED
            ) {
                continue
            } else {
                break
            }
        }
        // Identity check: storage is touched only if at least one message applied.
        if (a !== a0) {
            val saved = runCatching {
                // The whole chain is saved as raw messages, the same form attach replays. A throw
                // counts as a failed save.
                store!!.save(JsonArray(a.chain.map { m -> m.raw }).toString())
            }.getOrDefault(false)
            if (!saved) {
                // Active stays at a0, so the same feed can be retried later.
                return decisions.map { d ->
                    if (d == KeyReplacementDecision.APPLIED) KeyReplacementDecision.STORE_FAILED else d
                }
            }
            active = a
        }
        return decisions
    }
}
