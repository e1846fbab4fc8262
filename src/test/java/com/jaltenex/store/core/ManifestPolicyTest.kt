/*
 * Tests ManifestPolicy.check and key replacement using manifests signed with P-256 keys made in
 * the test. The manifest helper builds the fields in sorted order, signs their JSON text and
 * parses the result with ManifestParser. testTrust anchors TrustedKeys to a signing key and a
 * backup key, and holds key state in memory. The same TrustedKeys instance is used to apply
 * replacements and to verify manifests, so a replacement it accepts changes what later checks
 * trust.
 */
package com.jaltenex.store.core

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ManifestPolicyTest {
    /**
     * A fixed instant keeps the issued and expiry windows, which are built relative to it,
     * deterministic.
     */
    private val now = Instant.parse("2026-01-01T12:00:00Z")
    private val signing = keyPair()
    private val backup = keyPair()
    private val other = keyPair()

    /**
     * Key state is held in a field, so whatever attach or a replacement saves can be read back
     * within the same test.
     */
    private class Memory : KeyStateStore {
        var state: String? = null
        override fun load() = state
        // save stores the state and reports success.
        override fun save(state: String) = true.also { this.state = state }
    }

    /** The release rules over a test anchor, so a manifest can be made that passes the signature. */
    private fun testTrust(): Pair<TrustedKeys, BuildTrust> {
        // The anchor is named "test-key", with the signing key as current and the backup key as
        // the key that can sign replacements.
        val keys = TrustedKeys(TrustAnchors("test-key", pub(signing), pub(backup)))
        check(keys.attach(Memory()))
        return keys to object : BuildTrust {
            override val devLabel: String? = null
            override fun allowsCleartext(host: String) = false
            override fun signerDigestAuthoritative(manifest: DownloadManifest) = true
            override fun verifyManifest(manifest: DownloadManifest, canonical: ByteArray) =
                keys.verifyManifest(manifest, canonical)
        }
    }

    @Test
    fun releaseTrustRefusesManifestsThePinnedKeyDidNotSign() {
        // ReleaseTrust gets a fresh in-memory key state before its pinned keys are used.
        ReleaseTrust.attachKeyState(Memory())
        // Whether the manifest names the pinned key id or some other id, a signature made by an
        // unrelated key is refused.
        for (keyId in listOf(SIGNING_KEY_ID, "standin-0123456789abcdef")) {
            val forged = manifest(other.private, keyId)
            assertEquals(ManifestRefusal.UNTRUSTED, ManifestPolicy.check(forged, PKG, now, activeTrust, 0, 35))
        }
        // A replacement of the pinned key that the pinned backup key did not sign is refused.
        val feed = JsonArray(listOf(replacement(other.private, SIGNING_KEY_ID, pub(other)))).toString()
        assertEquals(listOf(KeyReplacementDecision.FORGED), activeTrust.acceptKeyReplacements(feed))
        val pinnedId = manifest(other.private, SIGNING_KEY_ID)
        // Direct verification of a manifest naming the pinned id reports BAD_SIGNATURE, not a
        // missing key.
        assertEquals(TrustDecision.BAD_SIGNATURE, ReleaseTrust.verifyManifest(pinnedId.manifest, pinnedId.canonical))
    }

    @Test
    fun refusalsComeInOrder() {
        val trust = testTrust().second
        // With 10 and 30 as the last two arguments, the defaults (version 20, min_sdk 26) pass,
        // while version 7 is later refused as DOWNGRADE and min_sdk 99 as UNSUPPORTED_SDK.
        assertNull(ManifestPolicy.check(manifest(signing.private, "test-key"), PKG, now, trust, 10, 30))
        // Each step adds a fault that is checked earlier than all the faults already present.
        val steps = listOf<Pair<ManifestRefusal, Map<String, Any>>>(
            ManifestRefusal.UNSUPPORTED_SDK to mapOf("min_sdk" to 99),
            ManifestRefusal.DOWNGRADE to mapOf("version_code" to 7),
            ManifestRefusal.INSECURE_URL to mapOf("apk_url" to "http://appstore.example/a.apk"),
            ManifestRefusal.NOT_YET_VALID to mapOf("issued_at" to now.plusSeconds(3600), "expires_at" to now.plusSeconds(7200)),
            ManifestRefusal.EXPIRED to mapOf("issued_at" to now.minusSeconds(7200), "expires_at" to now),
            ManifestRefusal.TOO_LARGE to mapOf("size_bytes" to MAX_APK_BYTES + 1),
            ManifestRefusal.MALFORMED to mapOf("sha256" to "ABC"),
            ManifestRefusal.WRONG_PACKAGE to mapOf("package_id" to "org.example.other"),
        )
        // Faults accumulate, and the expected refusal is always the newest one, so check tests
        // them from WRONG_PACKAGE down to UNSUPPORTED_SDK. The EXPIRED step replaces the
        // timestamps set by NOT_YET_VALID.
        val faults = mutableMapOf<String, Any>()
        for ((refusal, fault) in steps) {
            faults += fault
            val parsed = manifest(signing.private, "test-key", faults)
            assertEquals(refusal, ManifestPolicy.check(parsed, PKG, now, trust, 10, 30))
        }
        // Signed by a key it does not trust, the manifest is refused as UNTRUSTED even with every
        // other fault present, so the signature is checked first.
        assertEquals(ManifestRefusal.UNTRUSTED,
            ManifestPolicy.check(manifest(other.private, "test-key", faults), PKG, now, trust, 10, 30))
    }

    @Test
    fun keyReplacementNeedsTheBackupKey() {
        val (keys, trust) = testTrust()
        val forged = JsonArray(listOf(replacement(other.private, "test-key", pub(other)))).toString()
        // A replacement signed by any key other than the backup key is reported as forged and not
        // applied.
        assertEquals(listOf(KeyReplacementDecision.FORGED), keys.accept(forged))
        val signed = JsonArray(listOf(replacement(backup.private, "test-key", pub(other)))).toString()
        // Once the backup key signs it, the replacement is applied to keys, which is the same
        // instance trust verifies with.
        assertEquals(listOf(KeyReplacementDecision.APPLIED), keys.accept(signed))
        // The new key now signs; the replaced one no longer does.
        assertNull(ManifestPolicy.check(manifest(other.private, "next-key"), PKG, now, trust, 0, 30))
        assertEquals(ManifestRefusal.UNTRUSTED, ManifestPolicy.check(manifest(signing.private, "test-key"), PKG, now, trust, 0, 30))
    }

    /**
     * Fields go into a sorted map, so the signed JSON text has a stable key order; entries in over
     * replace defaults with the same key.
     */
    private fun manifest(key: PrivateKey, keyId: String, over: Map<String, Any> = emptyMap()): ParsedManifest {
        val fields = sortedMapOf<String, JsonElement>()
        val values = mapOf(
            "package_id" to PKG, "version_code" to 20, "apk_url" to "https://appstore.example/a.apk",
            "sha256" to "a".repeat(64), "size_bytes" to 1000, "signer_cert_sha256" to "b".repeat(64),
            "min_sdk" to 26, "issued_at" to now.minusSeconds(60), "expires_at" to now.plusSeconds(900), "key_id" to keyId,
        ) + over
        // Numbers become JSON numbers, and every other value, including Instants, becomes its
        // toString() as a JSON string.
        values.forEach { (k, v) -> fields[k] = if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) }
        // The signature covers the JSON of the fields without the signature, and is then added to
        // them.
        val signed = JsonObject(fields + ("signature" to JsonPrimitive(sign(key, JsonObject(fields).toString()))))
        // The result is force-unwrapped, so a manifest the parser rejects fails the test right
        // here.
        return ManifestParser.parse(signed.toString())!!
    }

    /**
     * Builds a sequence-1 replacement that introduces a key with id "next-key"; it is signed in
     * the same way as a manifest.
     */
    private fun replacement(key: PrivateKey, replaces: String, newKey: String): JsonObject {
        val fields = sortedMapOf<String, JsonElement>(
            "type" to JsonPrimitive(KEY_REPLACEMENT_TYPE), "sequence" to JsonPrimitive(1),
            "issued_at" to JsonPrimitive(now.toString()), "replaces_key_id" to JsonPrimitive(replaces),
            "new_key_id" to JsonPrimitive("next-key"), "new_public_key" to JsonPrimitive(newKey),
        )
        return JsonObject(fields + ("signature" to JsonPrimitive(sign(key, JsonObject(fields).toString()))))
    }

    private companion object {
        const val PKG = "org.example.quicknotes"

        /**
         * P-256 (secp256r1) keys; a fresh pair is made per test instance.
         */
        fun keyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        /**
         * The public key is given in its encoded form (X.509 SubjectPublicKeyInfo for the JDK's EC
         * keys) as standard Base64.
         */
        fun pub(k: KeyPair): String = Base64.getEncoder().encodeToString(k.public.encoded)

        /**
         * SHA256withECDSA over the text's default-charset bytes, encoded as URL-safe Base64
         * without padding.
         */
        fun sign(key: PrivateKey, text: String): String = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(text.toByteArray())
            Base64.getUrlEncoder().withoutPadding().encodeToString(sign())
        }
    }
}
