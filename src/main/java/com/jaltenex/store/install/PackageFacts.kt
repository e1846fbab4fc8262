package com.jaltenex.store.install

import android.content.Context
import android.content.pm.PackageManager
import com.jaltenex.store.core.ApkFacts
import com.jaltenex.store.core.InstalledFacts
import java.io.File

/**
 * What the verifier needs to know about a package: version code and signing
 * key sets, read through PackageManager for an archive or an installed package.
 */
object PackageFacts {

    /** The versionCode as PackageManager parses it from the archive. */
    fun ofArchive(ctx: Context, apk: File): ApkFacts? {
        // An archive that PackageManager cannot parse gives null, not partial facts.
        val info = ctx.packageManager.getPackageArchiveInfo(apk.path, SIGNING_FLAG) ?: return null
        val (signer, history) = signerSets(info)
        return ApkFacts(info.packageName, code(info), signer, history)
    }

    /**
     * A package that is not installed gives null instead of throwing.
     */
    fun installed(ctx: Context, packageName: String): InstalledFacts? = try {
        val info = ctx.packageManager.getPackageInfo(packageName, SIGNING_FLAG)
        // Installed facts keep only the current signer set. Rotation history is read only from the
        // archive.
        InstalledFacts(code(info), signerSets(info).first)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}
