package com.jaltenex.store.account

/**
 * The start of a sign-in: where to send the user ([authorizationUrl]), the per-attempt [binding]
 * and [state], and how long the attempt stays valid ([expiresInSeconds]).
 *
 * [toString] is redacted so none of these values end up in logs.
 */
class SignInStart(
    val authorizationUrl: String,
    val binding: String,
    val state: String,
    val expiresInSeconds: Long,
) {
    /**
     * A plain class, so this override is the only string form and the fields stay out of logs.
     */
    override fun toString(): String = "SignInStart(redacted)"
}
