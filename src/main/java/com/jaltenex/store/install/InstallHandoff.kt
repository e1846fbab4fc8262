package com.jaltenex.store.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Hands APKs to the system installer and cleans up the sessions this app opened.
 */
object InstallHandoff {

    /**
     * Negative ids are ignored. A session that is already gone or not owned makes abandonSession
     * throw, and that failure is swallowed here.
     */
    fun abandon(ctx: Context, sessionId: Int) {
        if (sessionId < 0) return
        runCatching { ctx.packageManager.packageInstaller.abandonSession(sessionId) }
    }

    /**
     * Abandons every install session this app still owns.
     */
    fun abandonLeftovers(ctx: Context) {
        // If the session list cannot be read, nothing is abandoned and no error is raised.
        runCatching { ctx.packageManager.packageInstaller.mySessions }
            .getOrNull()
            ?.forEach { abandon(ctx, it.sessionId) }
    }

    /**
     * The intent the system installer reports back through, aimed at [InstallResultReceiver] and
     * carrying the attempt, package, version and hash as extras.
     */
    fun resultIntent(
        ctx: Context,
        attemptId: Long,
        packageName: String,
        versionCode: Long,
        sha256: String? = null,
    ): Intent = Intent(ctx, InstallResultReceiver::class.java)
        .setPackage(ctx.packageName)
        .putExtra(EXTRA_ATTEMPT, attemptId)
        .putExtra(EXTRA_PACKAGE, packageName)
        .putExtra(EXTRA_VERSION, versionCode)
        .putExtra(EXTRA_SHA256, sha256)

    /**
     * The commit itself: written in fixed 64 KB reads so [stopped] is checked between them.
     */
    fun commit(
        ctx: Context,
        apk: File,
        packageName: String,
        expectedSha256: String,
        versionCode: Long,
        attemptId: Long,
        stopped: () -> Boolean = { false },
    ) {
        val installer = ctx.packageManager.packageInstaller
        // Any failure to create the session comes back as an IOException. Nothing needs abandoning
        // yet.
        val sessionId = try {
            installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(packageName)
                    setSize(apk.length())
                    // Android 12+: always ask the user to confirm the install.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
                    )
                },
            )
        } catch (e: Exception) {
            throw IOException("install session not created", e)
        }
        val session = try {
            installer.openSession(sessionId)
        } catch (e: Exception) {
            // openSession itself threw with the id already minted; without this the session leaks.
            abandon(ctx, sessionId)
            throw IOException("install session failed", e)
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The declared length and the hashed bytes both come from this one file, so the digest
            // covers exactly what the session receives.
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before every read, so a stop takes effect within one 64 KB
                        // chunk.
                        if (stopped()) throw IOException("stopped during the write")
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                    }
                }
                // Syncs the written bytes before the stream closes and before the hash check and
                // commit.
                session.fsync(out)
            }
            // Re-check the hash of the bytes actually written before the installer sees them.
            val seen = digest.digest().joinToString("") { "%02x".format(it) }
            // The computed hash is lowercase hex, so an uppercase expectedSha256 never matches and
            // the install fails here.
            if (seen != expectedSha256) throw IOException("hash changed before commit")

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code keeps one PendingIntent per session.
            // FLAG_UPDATE_CURRENT refreshes the extras if that id is reused.
            val pendingIntent = PendingIntent.getBroadcast(
                ctx,
                sessionId,
                resultIntent(ctx, attemptId, packageName, versionCode, expectedSha256),
                // S+ needs FLAG_MUTABLE for the extras the installer fills in (id, summary).
                flags,
            )
            // If commit throws, the catch below abandons the session.
            session.commit(pendingIntent.intentSender)
        } catch (e: Exception) {
            // Never committed: abandon the session.
            abandon(ctx, sessionId)
            throw IOException("install session failed", e)
        } finally {
            // Runs on every path, including after the abandon in the catch.
            session.close()
        }
    }
}
