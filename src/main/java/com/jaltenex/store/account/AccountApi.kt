package com.jaltenex.store.account

/**
 * The Store account API. The app holds the session token and hands it in.
 *
 * Implementations throw on failure.
 */
interface AccountApi {
    /**
     * Starts a sign-in. Checks the returned state, the browser binding and
     * the browser address before any of them is handed back.
     */
    fun beginSignIn(lang: SignInLang, intent: SignInIntent): SignInStart
    /**
     * Either code or error may be null; only the ones given are sent, alongside the state and
     * binding from beginSignIn.
     */
    fun finishSignIn(state: String, binding: String, code: String?, error: String?): IssuedSession
    fun account(token: String): AccountState
    fun saved(token: String): List<SavedApp>
    fun save(token: String, packageId: String)
    fun remove(token: String, packageId: String)
    fun logout(token: String)
    fun close(token: String)
}
