package com.jaltenex.store.account

/** The resolved hub-sign-in availability for this build -- a closed value rather than a boolean. */
internal enum class HubSignIn {
    /** Sign-in is off for this build; no setup is opened. */
    BLOCKED,

    /** Dev-build only: the mock sign-in flow. Reachable ONLY from a dev build -- see
     * [HubSignInGate]. */
    DEV_MOCK,
}
