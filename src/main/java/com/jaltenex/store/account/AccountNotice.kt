package com.jaltenex.store.account

/**
 * What the account area reports has happened.
 */
enum class AccountNotice {
    /** The browser brought a session back. */
    SIGNED_IN,

    /** The account was closed. */
    ACCOUNT_CLOSED,

    /** The session ran out since we last looked at it. */
    SESSION_ENDED,

    /**
     * The session is closed on the server and this device's token is
     * forgotten too - the normal outcome of pressing log out.
     */
    SIGNED_OUT,

    /**
     * The token is forgotten on this device, but the session could not be
     * closed on the server as well.
     */
    SIGNED_OUT_LOCAL_ONLY,

    /** The sign-in was handed back too late; start again. */
    SIGN_IN_LAPSED,
}
