package com.jaltenex.store.install

import android.content.Context
import android.content.SharedPreferences
import com.jaltenex.store.core.SeenManifest
import com.jaltenex.store.ui.InstallUi
import java.time.Instant

/**
 * The store's small, durable memory: version floors, what has been seen, what was decided, and
 * the bookkeeping for update checks, kept in one place to read and write them.
 */
class InstallMemory(ctx: Context) {
    /** Highest version code installed per package. */
    private val floors = ctx.getSharedPreferences("version_floor", Context.MODE_PRIVATE)

    /** Packages whose available update the user hid. */
    private val hiddenUpdates = ctx.getSharedPreferences("update_hidden", Context.MODE_PRIVATE)

    /** The last manifest version seen for a package. */
    private val seen = ctx.getSharedPreferences("manifest_seen", Context.MODE_PRIVATE)

    /** The last decisive outcome for a package, encoded by [InstallOutcomeCodec]. */
    private val outcomes = ctx.getSharedPreferences("install_outcome", Context.MODE_PRIVATE)

    /** The latest known app name per package. */
    private val titles = ctx.getSharedPreferences("app_title", Context.MODE_PRIVATE)

    /** Versions the update worker has already notified about, per package. */
    private val notified = ctx.getSharedPreferences("update_notified", Context.MODE_PRIVATE)

    /** Time of the last update check. */
    private val updates = ctx.getSharedPreferences("update_check", Context.MODE_PRIVATE)

    /** Keys of the suspension notices already announced. */
    private val suspensionsSeen = ctx.getSharedPreferences("suspension_seen", Context.MODE_PRIVATE)

    /**
     * Returns 0 for a package with no recorded floor.
     */
    fun floor(pkg: String): Long = floors.getLong(pkg, 0L)

    fun raiseFloor(pkg: String, versionCode: Long) {
        // Raising the floor also unhides the package's updates.
        hiddenUpdates.edit().remove(pkg).apply()
        // The floor only rises. An equal or lower version leaves it unchanged, but the unhide
        // above happens either way.
        if (versionCode > floor(pkg)) floors.edit().putLong(pkg, versionCode).apply()
    }

    /**
     * A missing or unparsable value yields null. Only the text before the first '|' is read, so
     * "42|x" and "42" both give 42.
     */
    fun seen(pkg: String): SeenManifest? = runCatching {
        val s = seen.getString(pkg, null)!!
        val n = s.substringBefore('|').toLong()
        SeenManifest(n)
    }.getOrNull()

    fun rememberSeen(pkg: String, s: SeenManifest) {
        // Only the version code is stored.
        seen.edit().putString(pkg, s.versionCode.toString()).apply()
    }

    /**
     * Packages installed through this store, with their version floor.
     */
    fun installedByHub(): Map<String, Long> =
        floors.all.mapNotNull { (pkg, v) -> (v as? Long)?.let { pkg to it } }.toMap()

    /**
     * Packages whose available update the user declined.
     */
    fun hiddenUpdates(): Set<String> = hiddenUpdates.all.keys.toSet()

    fun hideUpdate(pkg: String) {
        hiddenUpdates.edit().putBoolean(pkg, true).apply()
    }

    fun keepOutcome(pkg: String, ui: InstallUi) {
        // Outcomes the codec cannot encode are not stored, so any previous outcome for the package
        // stays.
        val enc = InstallOutcomeCodec.encode(ui) ?: return
        // Written synchronously with commit().
        outcomes.edit().putString(pkg, enc).commit()
    }

    /** Consumes the outcome: reading it also removes it. */
    fun takeOutcome(pkg: String): InstallUi? {
        val enc = outcomes.getString(pkg, null) ?: return null
        // The removal is committed before decoding, so a value that fails to decode is still
        // dropped and yields null.
        outcomes.edit().remove(pkg).commit()
        return InstallOutcomeCodec.decode(enc)
    }

    fun rememberTitle(pkg: String, title: String) {
        titles.edit().putString(pkg, title).apply()
    }

    fun title(pkg: String): String? = titles.getString(pkg, null)

    fun notifiedVersions(): Map<String, Long> =
        notified.all.mapNotNull { (pkg, v) -> (v as? Long)?.let { pkg to it } }.toMap()

    /** Records the versions just notified about. */
    fun markNotified(versions: Map<String, Long>) {
        // All versions go into one edit and are applied together.
        val e = notified.edit()
        for ((pkg, code) in versions) e.putLong(pkg, code)
        e.apply()
    }

    /** Keys of every suspension notice already announced. */
    fun seenSuspensions(): Set<String> = suspensionsSeen.all.keys.toSet()

    fun markSuspensionSeen(key: String) {
        suspensionsSeen.edit().putBoolean(key, true).apply()
    }

    /**
     * A stored 0 or negative value reads as "never checked".
     */
    fun lastUpdateCheck(): Instant? =
        updates.getLong("at", 0L).takeIf { it > 0 }?.let(Instant::ofEpochMilli)

    fun markUpdateCheck(at: Instant) {
        updates.edit().putLong("at", at.toEpochMilli()).apply()
    }
}
