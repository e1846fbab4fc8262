package com.jaltenex.store.data

import java.io.IOException

/**
 * An HTTP error from the store server, carrying its status, the server's error
 * [code] and an optional retry delay in seconds.
 */
class ApiProblem(
    val status: Int,
    val code: String?,
    val retryAfterSeconds: Long? = null,
) : IOException("HTTP $status ${code ?: ""}")
