/*
 * Reasons MediaClient.fetch and its check give when returning MediaResult.Refused.
 */
package com.jaltenex.store.data

enum class MediaRefusal { BAD_ADDRESS, HTTP, NOT_AN_IMAGE, TOO_LARGE, DIGEST_MISMATCH, NETWORK }
