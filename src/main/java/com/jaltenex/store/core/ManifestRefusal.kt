package com.jaltenex.store.core

/**
 * Reason check refused a manifest; any non-TRUSTED decision maps to UNTRUSTED.
 */
enum class ManifestRefusal {
    UNTRUSTED, // authenticity under the active BuildTrust did not pass
    EXPIRED,
    NOT_YET_VALID,
    WRONG_PACKAGE,
    MALFORMED,
    TOO_LARGE,
    INSECURE_URL,
    DOWNGRADE,
    UNSUPPORTED_SDK,
}
