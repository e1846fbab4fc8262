/*
 * Tests ApkDownloader's resume and hash checks against a real APK file, and the install gate's
 * verdicts. Each download goes through a client whose interceptor can fake an answer and records
 * the Range header and status code of every request in seen. This lets a test assert the exact
 * request sequence. Files are cached under the expected digest, with a .part suffix while partial
 * and .apk when done. gateBranches calls InstallGate.decide directly, one fault at a time.
 */
package com.jaltenex.store.core

import java.io.File
import java.time.Instant
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DownloadAndGateTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The path is relative to the test's working directory, and the expected digest is computed
     * from these bytes.
     */
    private val apk = File("stubs/data/apk/org.example.words.apk").readBytes()
    private val sha = sha256Hex(apk.inputStream())
    /**
     * Each entry has the form "Range:status", with "null" when a request carried no Range header.
     */
    private val seen = mutableListOf<String>()

    /**
     * Only the digest varies between tests, and the size is taken from the real file.
     */
    private fun manifest(sha256: String = sha) = DownloadManifest(
        "org.example.words", 21, "https://appstore.example/v1/artifacts/org.example.words/21.apk", sha256,
        apk.size.toLong(), "b".repeat(64), null, false, Instant.now(), Instant.now().plusSeconds(900), "k", "s",
    )

    /** A downloader over the stand-in, recording each request's Range and the answer's status. */
    private fun downloader(dir: File, fake: ((Interceptor.Chain) -> Response?)? = null) = ApkDownloader(
        HubHttp.client().newBuilder().addInterceptor { chain ->
            (fake?.invoke(chain) ?: chain.proceed(chain.request()))
                .also { seen += "${chain.request().header("Range")}:${it.code}" }
        }.build(),
        dir,
    )

    @Test
    fun resumesWithRange() {
        val dir = tmp.newFolder()
        // A 100-byte prefix under the expected .part name makes the downloader resume from offset
        // 100.
        File(dir, "$sha.part").writeBytes(apk.copyOf(100))
        val done = downloader(dir).download(manifest()) as DownloadResult.Complete
        assertArrayEquals(apk, done.file.readBytes())
        assertEquals(listOf("bytes=100-:206"), seen)
    }

    @Test
    fun restartsFromZeroOn416() {
        val dir = tmp.newFolder()
        File(dir, "$sha.part").writeBytes(apk.copyOf(100))
        // Ranged requests get a faked 416, and returning null lets requests without a Range go
        // through normally.
        val refuseRanges = { chain: Interceptor.Chain ->
            if (chain.request().header("Range") == null) null
            else Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(416).message("")
                .body(ByteArray(0).toResponseBody()).build()
        }
        val done = downloader(dir, refuseRanges).download(manifest()) as DownloadResult.Complete
        assertArrayEquals(apk, done.file.readBytes())
        // After the 416 the partial file is dropped and a plain request without Range fetches the
        // whole file, giving status 200.
        assertEquals(listOf("bytes=100-:416", "null:200"), seen)
    }

    @Test
    fun refusesAHashMismatch() {
        val dir = tmp.newFolder()
        val wrong = "0".repeat(64)
        assertEquals(DownloadResult.Mismatch(wrong, sha), downloader(dir).download(manifest(wrong)))
        // On a mismatch, no file is kept under the expected digest, either as a partial or as a
        // finished APK.
        assertFalse(File(dir, "$wrong.part").exists() || File(dir, "$wrong.apk").exists())
    }

    @Test
    fun gateBranches() {
        // The manifest names the signer "b…" and lists "a…" as an ancestor, so both are accepted
        // as the stated signer.
        val m = manifest().copy(signerAncestorsSha256 = listOf("a".repeat(64)))
        val signer = setOf("b".repeat(64))
        val good = ApkFacts("org.example.words", 21, signer)
        fun decide(apk: ApkFacts?, installed: InstalledFacts? = null, authoritative: Boolean = true) =
            InstallGate.decide(apk, m, installed, authoritative)
        assertEquals(GateResult.Allow, decide(good))
        assertEquals(GateResult.Unreadable, decide(null))
        // An APK with no signers counts as unreadable, not as a signer mismatch.
        assertEquals(GateResult.Unreadable, decide(good.copy(signers = emptySet())))
        assertEquals(GateResult.WrongPackage, decide(good.copy(packageName = "org.example.other")))
        assertEquals(GateResult.WrongVersion, decide(good.copy(versionCode = 20)))
        val stranger = good.copy(signers = setOf("c".repeat(64)))
        assertEquals(GateResult.ManifestSignerMismatch, decide(stranger))
        // When the manifest's signer digest is not authoritative, an unknown signer is allowed.
        assertEquals(GateResult.Allow, decide(stranger, authoritative = false))
        // A single signer named among the manifest's ancestors is the stated signer.
        assertEquals(GateResult.Allow, decide(good.copy(signers = setOf("a".repeat(64)))))
        // The installed app's signer is neither the APK's signer nor in its lineage, so the update
        // is refused.
        assertEquals(GateResult.IncompatibleSigner, decide(good, InstalledFacts(20, setOf("c".repeat(64)))))
        // An installed signer in the APK's lineage is compatible.
        assertEquals(GateResult.Allow, decide(good.copy(lineage = setOf("c".repeat(64))), InstalledFacts(20, setOf("c".repeat(64)))))
        // The installed version is 22 and the APK's is 21, so it is refused as a downgrade; an
        // equal version (21) gives AlreadyInstalled instead.
        assertEquals(GateResult.Downgrade, decide(good, InstalledFacts(22, signer)))
        assertEquals(GateResult.AlreadyInstalled, decide(good, InstalledFacts(21, signer)))
    }

    companion object {
        @JvmStatic @BeforeClass fun standIn() { standin.StoreStandIn.start() }
    }
}
