package com.jaltenex.store.data

import java.time.LocalDate

// Developer-supplied listing copy for a package: taglines, description,
// release notes, permission reasons, privacy and support details.
// Every field is optional; a default-constructed `Listing` carries nothing.
data class Listing(
    val taglineFa: String? = null,
    val taglineEn: String? = null,
    val descriptionFa: String? = null,
    val descriptionEn: String? = null,
    val whatsNewFa: String? = null,
    val whatsNewEn: String? = null,
    val permissionReasons: Map<String, Reason> = emptyMap(),
    val privacy: Privacy? = null,
    val support: Support? = null,
    val languages: List<String>? = null,
    val monetisation: Monetisation? = null,
) {
    data class Reason(val fa: String?, val en: String?)

    /**
     * A null flag means not stated, which differs from false; an all-null Privacy still makes the
     * listing non-empty.
     */
    data class Privacy(
        val declaredAt: LocalDate?,
        val collects: List<Collected>?,
        val encryptedInTransit: Boolean?,
        val deletionRequest: Boolean?,
    )

    data class Collected(val data: String, val purposes: List<String>, val shared: Boolean)

    /**
     * An all-null Support still makes Listing.isEmpty false, because that check compares against a
     * null support, not an empty one.
     */
    data class Support(
        val website: String?,
        val email: String?,
        val hoursFa: String?,
        val hoursEn: String?,
    ) {
        // True when none of the four support fields is set.
        val isEmpty: Boolean get() =
            website == null && email == null && hoursFa == null && hoursEn == null
    }

    /**
     * Both flags are required once present; leave monetisation null when neither is stated.
     */
    data class Monetisation(val containsAds: Boolean, val inAppPurchases: Boolean)

    // True when this listing equals a default-constructed one.
    val isEmpty: Boolean get() = this == Listing()
}
