package com.jaltenex.store.data

/** Why the feed carries a listing; the wire is always snake_case. */
enum class SuspensionReason(val wire: String) {
    /**
     * fromWire also returns this for any unknown or null code.
     */
    UNDER_REVIEW("under_review"),
    SECURITY_FINDING("security_finding"),
    POLICY("policy"),
    PUBLISHER_REQUEST("publisher_request");

    companion object {
        /** Unknown or missing codes fall back to under_review, never a crash. */
        fun fromWire(code: String?): SuspensionReason =
            entries.firstOrNull { it.wire == code } ?: UNDER_REVIEW
    }
}
