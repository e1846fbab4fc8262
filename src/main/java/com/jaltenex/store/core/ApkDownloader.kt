package com.jaltenex.store.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streaming, resumable APK download that never holds a whole APK in memory and only commits
 * verified bytes.
 *
 * Bytes are streamed into `<sha256>.part`; a short or interrupted transfer keeps the `.part` for an
 * HTTP Range resume. Once the `.part` reaches the manifest size it is hashed: a mismatch deletes it,
 * a match renames it to `<sha256>.apk`. The request pins `Accept-Encoding: identity` so the body is
 * exactly what [DownloadManifest.sha256] describes.
 */
class ApkDownloader(
    private val client: OkHttpClient,
    private val dir: File,
    private val hash: (File) -> String = { f -> FileInputStream(f).use { sha256Hex(it) } },
) {
    /** The number of bytes already in the `.part` file for [sha256]. */
    fun bytesKept(sha256: String): Long = File(dir, "$sha256.part").length()

    /**
     * Stream to disk (Range-resuming when `.part` already holds bytes), then verify. [onProgress]
     * sees the running byte total; [stopped] is polled between blocks so a cancel stops the transfer
     * promptly; [onCall] exposes the live Call so callers can cancel it.
     *
     * A resume the server cannot honor (206 Content-Range mismatch, or 416) discards the `.part`
     * and retries exactly once from byte 0.
     */
    fun download(
        m: DownloadManifest,
        onProgress: (Long) -> Unit = {},
        stopped: () -> Boolean = { false },
        onCall: (Call) -> Unit = {},
    ): DownloadResult {
        dir.mkdirs()
        val verified = File(dir, "${m.sha256}.apk")
        // A committed file is rehashed on every call; a read error counts as bad and the file is
        // deleted.
        if (verified.exists()) {
            val ok = try {
                verified.length() == m.sizeBytes && hash(verified) == m.sha256
            } catch (_: IOException) {
                false
            }
            if (ok) return DownloadResult.Complete(verified)
            verified.delete() // a bad committed file serves no one
        }
        val part = File(dir, "${m.sha256}.part")
        // After this, fetch sees a length of 0 and starts from byte 0 with no Range header.
        if (part.length() > m.sizeBytes) part.delete() // an over-long .part can't be resumed
        return fetch(m, part, verified, onProgress, stopped, onCall, retryOnBadRange = true)
    }

    /** Delete every artifact except those of [keepSha256]; with null, delete everything. */
    fun sweep(keepSha256: String?) {
        // listFiles returns null for a missing or unreadable directory, so nothing is deleted.
        dir.listFiles()?.forEach { f ->
            val keep = keepSha256 != null && (f.name == "$keepSha256.apk" || f.name == "$keepSha256.part")
            if (!keep) f.delete()
        }
    }

    /** Delete the `.apk` for [sha256], if [sha256] is a well-formed lowercase hex digest. */
    fun delete(sha256: String) {
        // Only a 64-character lowercase hex name reaches the path, so no separator or ".." can get
        // in.
        if (sha256.matches(Regex("[0-9a-f]{64}"))) File(dir, "$sha256.apk").delete()
    }

    private fun fetch(
        manifest: DownloadManifest,
        part: File,
        done: File,
        onProgress: (Long) -> Unit,
        stopped: () -> Boolean,
        onCall: (Call) -> Unit,
        retryOnBadRange: Boolean,
    ): DownloadResult {
        var written = part.length()
        // A .part already at full size skips the network and goes straight to hashing, e.g.
        // sizeBytes 1000 with 1000 kept.
        if (written < manifest.sizeBytes) {
            val request = try {
                Request.Builder().url(manifest.apkUrl).apply {
                    // Example: 400 bytes kept sends "bytes=400-".
                    if (written > 0) header("Range", "bytes=$written-")
                    header("Accept-Encoding", "identity")
                }.build()
            } catch (_: IllegalArgumentException) {
                // Status 0 means no request was sent.
                return DownloadResult.Http(0, "bad_url") // malformed manifest URL, not a crash
            }
            try {
                val call = client.newCall(request)
                // Handed out before execute so a cancel can reach the blocking call.
                onCall(call)
                call.execute().use { resp ->
                    val appending = resp.code == 206
                    if (appending) {
                        // Append only when Content-Range starts exactly at our offset.
                        val range = Regex("""^bytes (\d+)-""")
                            .find(resp.header("Content-Range").orEmpty())
                            ?.groupValues?.get(1)?.toLongOrNull()
                        // A missing or unparseable Content-Range gives null, which also counts as
                        // a mismatch.
                        if (range != written) {
                            part.delete()
                            if (retryOnBadRange) {
                                // The retry passes false, so there is at most one retry; with the
                                // .part gone, it sends no Range header.
                                return fetch(manifest, part, done, onProgress, stopped, onCall, false)
                            }
                            return DownloadResult.Http(206)
                        }
                    } else if (resp.code == 416 && written > 0) {
                        // Requested range not satisfiable: drop the .part and take one clean pass
                        // from byte 0.
                        part.delete()
                        return if (retryOnBadRange) {
                            fetch(manifest, part, done, onProgress, stopped, onCall, false)
                        } else {
                            DownloadResult.Http(416)
                        }
                    } else if (!resp.isSuccessful) {
                        // Retry-After is read only as seconds; the HTTP-date form becomes null.
                        return DownloadResult.Http(
                            resp.code,
                            ProblemCode.fromBody(resp.peekBody(MAX_PROBLEM_BYTES).string()),
                            resp.header("Retry-After")?.trim()?.toLongOrNull(),
                        )
                    }
                    // A full response overwrites the .part, so counting restarts at 0.
                    if (!appending) written = 0L
                    // A 200 to a ranged request means the server ignored the range, so non-append
                    // mode truncates the .part.
                    FileOutputStream(part, appending).use { out ->
                        val body = resp.body!!
                        val src = body.byteStream()
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Polled before every read; the sync keeps the bytes written so far
                            // for a resume.
                            if (stopped()) {
                                out.fd.sync()
                                return DownloadResult.Stopped(written)
                            }
                            val n = src.read(buf)
                            if (n < 0) break
                            written += n
                            // Checked before writing, so the .part never grows past sizeBytes.
                            if (written > manifest.sizeBytes) {
                                // Closed before the delete so the open handle is released.
                                out.close()
                                part.delete() // more bytes than the manifest promised
                                return DownloadResult.Mismatch(manifest.sha256, "size>${manifest.sizeBytes}")
                            }
                            out.write(buf, 0, n)
                            onProgress(written)
                        }
                        out.fd.sync() // bytes durable before they are hashed
                    }
                }
            } catch (_: IOException) {
                // A cancelled call also lands here; the bytes on disk stay as the resume point.
                return DownloadResult.Interrupted(part.length()) // resume point: the bytes kept
            }
        }
        if (part.length() < manifest.sizeBytes) {
            return DownloadResult.Interrupted(part.length()) // clean EOF but short
        }
        val sha = try {
            hash(part)
        } catch (_: IOException) {
            return DownloadResult.Interrupted(part.length())
        }
        if (sha != manifest.sha256) {
            part.delete()
            return DownloadResult.Mismatch(manifest.sha256, sha)
        }
        // If the rename fails, the full .part stays, and the next call rehashes it without a
        // network request.
        if (!part.renameTo(done)) return DownloadResult.Interrupted(part.length())
        return DownloadResult.Complete(done)
    }

    private companion object {
        /**
         * Caps how much of an error body is peeked for the problem code.
         */
        const val MAX_PROBLEM_BYTES = 16 * 1024L
    }
}
