package com.jaltenex.store.account

import com.jaltenex.store.data.ApiProblem
import java.io.IOException

/**
 * code is the server's problem code, else "HTTP_<status>"; it is null only for OFFLINE.
 */
data class AccountProblem(val kind: Kind, val code: String?) {
    enum class Kind {
        /** The network cannot be reached at all. */
        OFFLINE,

        /** Too many tries - a short wait helps, not a different request. */
        BUSY,

        /** The token is gone: an expired session, a closing, a needed reauth. */
        LOGIN_REQUIRED,

        STATE_INVALID,

        /** A refusal that a retry will not change. */
        REFUSED,

        /** Anything else. */
        FAILED,

        /** The shared service is briefly unavailable - nothing done. */
        UNAVAILABLE,

        /** The account's own cap on saved packages has been reached. */
        LIST_FULL,

        /** What was asked about is not there. */
        GONE,

        /** The session token could not be stored. */
        STORAGE,

        /** The sign-in could not be handed back to the app. */
        RETURN_REFUSED,

        /** Nothing on this device can show the sign-in step. */
        NO_BROWSER,
    }

    companion object {
        fun of(e: IOException): AccountProblem {
            // Every other IOException, a timeout or a malformed response included, is reported as
            // OFFLINE.
            val api = e as? ApiProblem ?: return AccountProblem(Kind.OFFLINE, null)
            // Problem codes are checked before statuses, so a 429 carrying "saved_list_full" is
            // LIST_FULL, not BUSY.
            val kind = when {
                api.code == "login_required" -> Kind.LOGIN_REQUIRED
                api.code == "sign_in_state_invalid" -> Kind.STATE_INVALID
                api.code == "sign_in_refused" -> Kind.REFUSED
                api.code == "sign_in_unavailable" -> Kind.UNAVAILABLE
                api.code == "saved_list_full" -> Kind.LIST_FULL
                api.status == 429 || api.status == 503 -> Kind.BUSY
                api.status == 404 -> Kind.GONE
                else -> Kind.FAILED
            }
            return AccountProblem(kind, api.code ?: "HTTP_${api.status}")
        }
    }
}
