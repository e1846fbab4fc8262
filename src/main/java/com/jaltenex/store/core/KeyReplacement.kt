package com.jaltenex.store.core

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

const val KEY_REPLACEMENT_TYPE = "jaltenex.signing-key-replacement.v1"
const val MAX_KEY_REPLACEMENT_FEED_BYTES = 64 * 1024L
internal const val FEED_CALL_TIMEOUT_SECONDS = 10L
internal const val MAX_FEED_MESSAGES = 32
/**
 * 27-byte DER prefix plus 32-byte X and 32-byte Y gives 91.
 */
private const val P256_SPKI_LENGTH = 91

/**
 * The parser requires exactly this key set, with none missing and none extra.
 */
internal val FIELDS = setOf(
    "type",
    "sequence",
    "issued_at",
    "replaces_key_id",
    "new_key_id",
    "new_public_key",
    "signature",
)
/**
 * Key ids are 1–128 characters from letters, digits, '.', '_' and '-', and may not start with
 * "DEV-".
 */
internal val KEY_ID = Regex("""^(?!DEV\x2D)[A-Za-z0-9._-]{1,128}$""")
/**
 * Base64url without '=' padding, 16–512 characters.
 */
private val SIGNATURE = Regex("""^[A-Za-z0-9_-]{16,512}$""")

// DER prefix of an uncompressed P-256 SubjectPublicKeyInfo; the 64 bytes of X and Y follow.
private val P256_SPKI_PREFIX =
    "3059301306072a8648ce3d020106082a8648ce3d03010703420004"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

// NIST P-256 field prime and curve coefficient b.
private val P256_P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
private val P256_B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)

/**
 * Checks y² = x³ − 3x + b (mod p), with both coordinates below p. The caller must first confirm
 * the length and prefix so these fixed offsets are in range.
 */
private fun onP256Curve(der: ByteArray): Boolean {
    val off = P256_SPKI_PREFIX.size
    val x = BigInteger(1, der.copyOfRange(off, off + 32))
    val y = BigInteger(1, der.copyOfRange(off + 32, off + 64))
    if (x >= P256_P || y >= P256_P) return false
    val rhs = x.pow(3).subtract(x.multiply(BigInteger.valueOf(3))).add(P256_B).mod(P256_P)
    return y.pow(2).mod(P256_P) == rhs
}

fun parseP256PublicKey(base64: String): PublicKey? =
    runCatching {
        val der = Base64.getDecoder().decode(base64)
        // Only the canonical Base64 spelling is accepted, so one key has one encoding.
        require(Base64.getEncoder().encodeToString(der) == base64)
        // This length and prefix check runs before onP256Curve, which reads at fixed offsets.
        require(der.size == P256_SPKI_LENGTH && der.copyOf(P256_SPKI_PREFIX.size).contentEquals(P256_SPKI_PREFIX))
        require(onP256Curve(der))
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }.getOrNull()

/** Verify a base64url DER ECDSA signature over [data]; any failure counts as invalid. */
internal fun signatureValid(key: PublicKey, data: ByteArray, signature: String): Boolean =
    runCatching {
        if (!SIGNATURE.matches(signature)) return false
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(key)
        sig.update(data)
        sig.verify(Base64.getUrlDecoder().decode(signature))
    }.getOrDefault(false)
