/*
 * Stores the session and the pending sign-in as flat JSON text, encrypted under one Keystore
 * AES/GCM key and kept as Base64 in private preferences. Writes pass through write, which encrypts
 * and commits synchronously. Reads pass through decoded, which decrypts via read and then maps the
 * JSON to the domain type. A failure at either stage removes the entry, so a bad blob is dropped
 * once and later reads return null.
 */
package com.jaltenex.store.account

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The production [AccountVault]: secrets are encrypted with an AES/GCM key in the Android Keystore
 * and only the ciphertext is kept in preferences.
 *
 * GCM AEAD: each blob binds the field name as AAD, so a ciphertext spliced into the other field
 * fails to decrypt. Reads FAIL CLOSED: an undecryptable blob is CLEARED and the read returns
 * null (signed-out / no-pending); writes THROW on failure (see the [AccountVault] contract).
 */
internal class KeystoreAccountVault(context: Context) : AccountVault {

    /**
     * MODE_PRIVATE restricts the file to this app, and each entry is an "iv:ciphertext" Base64
     * string.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The Keystore key, created on first use and NOT flagged user-authentication-required.
     */
    private fun key(): SecretKey {
        // load(null) is required before the AndroidKeyStore can be queried. An existing key under
        // ALIAS is reused, so every blob shares one key.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // Runs only when no key exists: it generates a 256-bit AES key inside the Keystore,
        // limited to GCM with no padding, which is what CIPHER requests.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    /** Encrypts [plain] under a fresh IV and persists `iv:ciphertext` under [field]. THROWS
     * [IOException] on any keystore or storage failure -- a secret that did not persist surfaces as a
     * failure, never as a silent success. */
    private fun write(field: String, plain: String) {
        val encoded = try {
            // No IV is passed to init: the Keystore cipher picks a fresh one, which cipher.iv
            // reads back so it can be stored beside the ciphertext.
            val cipher = Cipher.getInstance(CIPHER).apply {
                init(Cipher.ENCRYPT_MODE, key())
                updateAAD(field.toByteArray(Charsets.UTF_8))
            }
            val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:" +
                Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        } catch (_: GeneralSecurityException) {
            // Checked keystore errors and the unchecked ProviderException both become IOException,
            // so callers handle one failure type.
            throw IOException("the keystore refused")
        } catch (_: ProviderException) {
            throw IOException("the keystore failed")
        }
        // commit(), not apply(): the value must be durable before this returns.
        if (!prefs.edit().putString(field, encoded).commit()) throw IOException("could not store")
    }

    /** Decrypts the blob under [field], or null when nothing is stored. A present-but-undecryptable
     * blob is CLEARED (fail closed): an unreadable secret returns as nothing, never a corrupt value. */
    private fun read(field: String): String? {
        // A missing entry returns null before key() is called, so a signed-out read never creates
        // a key.
        val encoded = prefs.getString(field, null) ?: return null
        return try {
            // A written blob splits into exactly two parts because Base64 contains no ':'. A blob
            // with no ':' throws here and is cleared below.
            val (iv, ciphertext) = encoded.split(':')
            val cipher = Cipher.getInstance(CIPHER).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
                )
                updateAAD(field.toByteArray(Charsets.UTF_8))
            }
            String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)))
        } catch (_: Exception) {
            // Any failure, such as a bad tag, malformed Base64 or a key that no longer matches,
            // removes the entry.
            clear(field)
            null
        }
    }

    private fun clear(field: String) {
        // Clearing never throws, because commit()'s result is discarded, which fits clearSession
        // and clearPending declaring no IOException.
        prefs.edit().remove(field).commit()
    }

    /** Reads [field] as a string-valued JSON object and maps it through [f]; a blob that does not
     * parse to the expected shape is cleared (fail closed) and reads as nothing. */
    private fun <T> decoded(field: String, f: (Map<String, String>) -> T): T? = read(field)?.let { raw ->
        try {
            // Every value must be a JSON primitive and is taken as its string content, so {"i":5}
            // and {"i":"5"} both yield "5". A nested object throws and is cleared.
            f(
                Json.parseToJsonElement(raw).jsonObject
                    .mapValues { it.value.jsonPrimitive.content },
            )
        } catch (_: RuntimeException) {
            clear(field)
            null
        }
    }

    /**
     * Example: if "e" is not ISO-8601 text, Instant.parse throws, decoded clears SESSION, and this
     * returns null, which reads as signed out.
     */
    override fun session(): StoredSession? = decoded(SESSION) { fields ->
        StoredSession(
            token = fields.getValue("t"),
            expiresAt = Instant.parse(fields.getValue("e")),
            idleTimeoutSecs = fields.getValue("i").toInt(),
        )
    }

    @Throws(IOException::class)
    override fun putSession(s: StoredSession) {
        write(
            SESSION,
            buildJsonObject {
                put("t", s.token)
                put("e", s.expiresAt.toString())
                // Values are written as strings to match the string map that decoded builds, and
                // Instant's toString gives the ISO-8601 text that Instant.parse reads back.
                put("i", s.idleTimeoutSecs.toString())
            }.toString(),
        )
    }

    override fun clearSession() = clear(SESSION)

    /**
     * Unlike the other keys, "o" is read with fields["o"] rather than getValue, so a blob without
     * it still decodes and SignInOrigin.decode receives null.
     */
    override fun pending(): PendingSignIn? = decoded(PENDING) { fields ->
        PendingSignIn(
            state = fields.getValue("s"),
            binding = fields.getValue("b"),
            authorizationUrl = fields.getValue("u"),
            expiresAt = Instant.parse(fields.getValue("e")),
            origin = SignInOrigin.decode(fields["o"]),
        )
    }

    @Throws(IOException::class)
    override fun putPending(p: PendingSignIn) {
        write(
            PENDING,
            buildJsonObject {
                put("s", p.state)
                put("b", p.binding)
                put("u", p.authorizationUrl)
                put("e", p.expiresAt.toString())
                put("o", SignInOrigin.encode(p.origin))
            }.toString(),
        )
    }

    override fun clearPending() = clear(PENDING)

    companion object {
        const val FILE = "account_vault"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "jaltenex_hub_account_v1"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val SESSION = "session"
        private const val PENDING = "pending"
    }
}
