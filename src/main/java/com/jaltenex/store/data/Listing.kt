/*
 * Turns an untrusted JSON app-detail object into an AppDetail with an optional, field-by-field
 * checked Listing. parseAppDetail reads the permissions list first and hands it to parseListing,
 * so a permission reason survives only when its permission was declared. Small JsonObject helpers
 * reject wrong JSON types, pass text through UntrustedText.neutralise, trim it and cap its length.
 * Malformed pieces become null or are dropped rather than failing, and a listing left with nothing
 * is itself returned as null.
 */
package com.jaltenex.store.data

import com.jaltenex.store.core.UntrustedText
import java.net.URI
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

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
    /**
     * Produced by parseListing only when at least one of the two texts is non-null.
     */
    data class Reason(val fa: String?, val en: String?)

    /**
     * collects is null when the array is absent, has more than 50 entries, or holds any malformed
     * entry.
     */
    data class Privacy(
        val declaredAt: LocalDate?,
        val collects: List<Collected>?,
        val encryptedInTransit: Boolean?,
        val deletionRequest: Boolean?,
    )

    data class Collected(val data: String, val purposes: List<String>, val shared: Boolean)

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

    data class Monetisation(val containsAds: Boolean, val inAppPurchases: Boolean)

    // True when this listing equals a default-constructed one.
    val isEmpty: Boolean get() = this == Listing()
}

/**
 * Applied before distinct, so duplicate codes count toward the cap.
 */
private const val MAX_LANGUAGES = 50

private val CODE = Regex("^[a-z][a-z0-9_]{0,63}$")
/**
 * Two or three lowercase letters with an optional dash and two uppercase letters, such as "fa" or
 * "en-GB"; "EN" or "en-gb" fail.
 */
private val LANGUAGE = Regex("^[a-z]{2,3}(?:-[A-Z]{2})?$")
val PRIVACY_DATA_CODES = setOf(
  "location", "contacts", "photos_media", "files", "camera", "microphone",
  "phone_number", "email", "name", "device_id", "app_activity", "crash_logs",
  "messages", "calendar", "health", "financial", "installed_apps"
)
val PRIVACY_PURPOSE_CODES = setOf(
  "app_function", "analytics", "personalisation", "advertising", "account_management",
  "security", "communication"
)
private val MONETISATION_CODES = setOf(
  "free", "no_ads", "contains_ads", "no_in_app_purchases", "in_app_purchases"
)
/**
 * Requires a 1–64 character local part without "@" or whitespace, a domain, then a final dot and
 * 2–63 letters.
 */
private val EMAIL = Regex("^[^@\\s]{1,64}@[A-Za-z0-9.-]{1,189}\\.[A-Za-z]{2,63}$")
private val SDK = 1..1000

/**
 * Only an unquoted integer in 1..1000 passes, so "21" as a JSON string, 0 or 5000 all give null.
 */
private fun JsonObject.sdk(k: String): Int? {
  val p = this[k] as? JsonPrimitive ?: return null
  if (p.isString) return null
  val n = p.intOrNull ?: return null
  return if (n in SDK) n else null
}

/**
 * Trims before taking max characters, so the result never exceeds max, and text that is blank
 * after trimming, or nulled by neutralise, gives null.
 */
private fun JsonObject.text(k: String, max: Int): String? {
  val p = this[k] as? JsonPrimitive ?: return null
  if (!p.isString) return null
  return UntrustedText.neutralise(p.contentOrNull ?: return null)?.trim()?.take(max)?.takeIf(String::isNotEmpty)
}

/**
 * Non-string elements and null neutralise results are dropped without trimming or a length cap,
 * and an empty array yields an empty list rather than null.
 */
private fun JsonObject.texts(k: String): List<String>? {
  val a = this[k] as? JsonArray ?: return null
  return a.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull?.let(UntrustedText::neutralise) }
}

/**
 * Only an unquoted JSON true gives true; a missing key, null, or the string "true" all give false.
 */
fun JsonObject.flag(k: String): Boolean = (this[k] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull == true

private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

/**
 * Permissions are capped at 500 and computed before the listing because parseListing filters
 * reasons against them.
 */
internal fun parseAppDetail(o: JsonObject): AppDetail {
  val app = parseCatalogueApp(o)
  val perms = o.texts("permissions")?.take(500)
  return AppDetail(
    app = app, permissions = perms,
    minSdk = o.sdk("min_sdk"), targetSdk = o.sdk("target_sdk"),
    listing = (o["listing"] as? JsonObject)?.let { parseListing(it, perms) },
    verifiedPublisher = o.flag("verified_publisher"),
    featured = o.flag("featured")
  )
}

// untrusted; malformed codes are dropped
internal fun parseLanguages(e: JsonElement?): List<String>? =
  (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(LANGUAGE::matches) }
    ?.take(MAX_LANGUAGES)?.distinct()?.takeIf(List<String>::isNotEmpty)

// three distinct codes including "free"; untrusted, a wrong shape (or both codes of one pair) drops the whole value
internal fun parseMonetisation(e: JsonElement?): Listing.Monetisation? {
  val a = e as? JsonArray ?: return null
  if (a.size != 3) return null
  // The bare return exits parseMonetisation, so one non-string element rejects the whole value,
  // and building a set lets the size check catch repeats such as ["free","no_ads","no_ads"].
  val codes = a.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }.toSet()
  if (codes.size != 3 || !codes.all(MONETISATION_CODES::contains) || "free" !in codes) return null
  // Example: ["free","contains_ads","no_in_app_purchases"] gives Monetisation(true, false), while
  // ["free","no_ads","contains_ads"] fails here.
  val ads = when {  // exactly one code of each pair must be present
    "no_ads" in codes && "contains_ads" !in codes -> false
    "contains_ads" in codes && "no_ads" !in codes -> true
    else -> return null
  }
  val purchases = when {
    "no_in_app_purchases" in codes && "in_app_purchases" !in codes -> false
    "in_app_purchases" in codes && "no_in_app_purchases" !in codes -> true
    else -> return null
  }
  return Listing.Monetisation(ads, purchases)
}

// untrusted: checked per field
internal fun parseListing(o: JsonObject, declared: List<String>?): Listing? {
  // Reads at most 500 entries, drops every reason when no permissions were declared, and toMap
  // keeps the last reason for a repeated permission.
  val reasons = o["permission_reasons"].let { it as? JsonArray }.orEmpty().take(500).mapNotNull { r ->
    val e = r as? JsonObject ?: return@mapNotNull null
    val perm = e.text("permission", 255) ?: return@mapNotNull null
    if (declared == null || perm !in declared) return@mapNotNull null
    val reason = Listing.Reason(e.text("reason_fa", 300), e.text("reason_en", 300))
    if (reason.fa == null && reason.en == null) null else perm to reason
  }.toMap()
  // Any privacy object yields a Privacy, even one whose fields are all null.
  val privacy = (o["privacy"] as? JsonObject)?.let { p ->
    val at = (p["declared_at"] as? JsonPrimitive)?.contentOrNull
      ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
      ?.takeIf { it.year in 2000..2200 }
    // All or nothing: the size comparison turns collects null if any entry was dropped, while an
    // empty array stays an empty list.
    val collects = (p["collects"] as? JsonArray)?.takeIf { it.size <= 50 }?.let { array ->
      array.mapNotNull { element ->
        val c = element as? JsonObject ?: return@mapNotNull null
        val data = (c["data"] as? JsonPrimitive)?.contentOrNull?.takeIf(CODE::matches) ?: return@mapNotNull null
        // Unlike data, a bad purpose is only skipped; the 20-element cap comes before
        // deduplication.
        val purposes = (c["purposes"] as? JsonArray).orEmpty().take(20).mapNotNull {
          (it as? JsonPrimitive)?.contentOrNull?.takeIf(CODE::matches)
        }.distinct()
        // A missing or non-boolean shared value drops the entry, which then nulls the whole
        // collects list.
        val shared = (c["shared"] as? JsonPrimitive)?.booleanOrNull ?: return@mapNotNull null
        Listing.Collected(data, purposes, shared)
      }.takeIf { it.size == array.size }
    }
    Listing.Privacy(at, collects, (p["encrypted_in_transit"] as? JsonPrimitive)?.booleanOrNull, (p["deletion_request"] as? JsonPrimitive)?.booleanOrNull)
  }
  // The Support is discarded when all four fields are null after validation.
  val support = (o["support"] as? JsonObject)?.let { s ->
    Listing.Support(
      website = s.text("website", 254)?.takeIf(::isHttpsUrl),
      email = s.text("email", 254)?.takeIf { EMAIL.matches(it) },
      hoursFa = s.text("hours_fa", 100),
      hoursEn = s.text("hours_en", 100)
    ).takeUnless(Listing.Support::isEmpty)
  }
  val listing = Listing(
    taglineFa = o.text("tagline_fa", 80), taglineEn = o.text("tagline_en", 80),
    descriptionFa = o.text("description_fa", 4000), descriptionEn = o.text("description_en", 4000),
    whatsNewFa = o.text("whats_new_fa", 1000), whatsNewEn = o.text("whats_new_en", 1000),
    permissionReasons = reasons, privacy = privacy, support = support,
    languages = parseLanguages(o["languages"]), monetisation = parseMonetisation(o["monetisation"])
  )
  // Default equality means a present but empty Privacy still keeps the listing.
  return listing.takeUnless(Listing::isEmpty)
}

internal fun isHttpsUrl(s: String): Boolean = runCatching {
  val u = URI(s)
  u.scheme == "https" && !u.host.isNullOrEmpty() && u.rawUserInfo == null
}.getOrDefault(false)
