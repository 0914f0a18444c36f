package ai.pelriro.worker.engine

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Downloads model files from URL with progress tracking.
 * Files already present in the target directory are reused instead of downloaded again.
 *
 * - Downloads to .tmp file first, verifies SHA-256 (if given) before renaming to the final path
 * - Cached models are checksum-verified on reuse when a SHA-256 is given
 */
object ModelDownloader {

    private const val TAG = "ModelDownloader"

    /**
     * Both flows live on a singleton, so overlapping downloads write to the same progress and
     * flag.
     */
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress

    private val _downloading = MutableStateFlow(false)
    val downloading: StateFlow<Boolean> = _downloading

    /**
     * Download a model file if not already cached locally.
     * Downloads to .tmp, verifies SHA-256 if given, then renames to final path.
     * @param url HTTP(S) URL to download from
     * @param modelName Filename to save as (e.g., "llama-3.2-3b-q4.gguf")
     * @param targetDir Directory to save into
     * @param sha256 Expected SHA-256 hex digest, or empty to skip verification.
     * @return File if cached or downloaded + verified, null on failure
     */
    suspend fun download(url: String, modelName: String, targetDir: File, sha256: String = ""): File? =
        withContext(Dispatchers.IO) {
            val localFile = File(targetDir, modelName)
            val tmpFile = File(targetDir, "$modelName.tmp")

            // Check cache first — and verify if we have a checksum
            if (localFile.exists()) {
                if (sha256.isNotEmpty()) {
                    val actual = sha256File(localFile)
                    // Exact, case-sensitive match; an uppercase expected digest never matches and
                    // forces a re-download.
                    if (actual == sha256) {
                        Log.i(TAG, "Model cached & verified: $modelName (${localFile.length() / 1024 / 1024}MB)")
                        return@withContext localFile
                    } else {
                        Log.w(TAG, "Cached model failed SHA-256 check (expected=$sha256, got=$actual). Re-downloading.")
                        localFile.delete()
                    }
                } else if (localFile.length() < 1024) {
                    Log.w(TAG, "Cached model suspiciously small (${localFile.length()} bytes). Re-downloading.")
                    localFile.delete()
                } else {
                    Log.i(TAG, "Model already cached: $modelName (${localFile.length() / 1024 / 1024}MB)")
                    return@withContext localFile
                }
            }

            // Clean up any prior partial download
            if (tmpFile.exists()) {
                // Downloads always restart from byte zero; a leftover .tmp is never resumed.
                tmpFile.delete()
            }

            // The finally block clears this on every path, including the early null returns.
            _downloading.value = true
            _progress.value = 0f

            try {
                targetDir.mkdirs()
                Log.i(TAG, "Downloading $modelName from $url")

                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 30_000
                // Applies to each blocking read, not to the whole transfer.
                connection.readTimeout = 600_000 // 10 min
                connection.instanceFollowRedirects = true

                val responseCode = connection.responseCode
                // Only 200 is accepted; any other code, 206 included, ends with null.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Download failed: HTTP $responseCode")
                    connection.disconnect()
                    return@withContext null
                }

                val totalBytes = connection.contentLengthLong
                var downloadedBytes = 0L

                // Download to .tmp file, not the final path
                connection.inputStream.buffered().use { input ->
                    FileOutputStream(tmpFile).buffered().use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            // contentLengthLong is -1 when the server sends no length; progress
                            // then stays at 0 until it jumps to 1 on success.
                            if (totalBytes > 0) {
                                // For example, 512 MiB of a 2 GiB file gives 0.25.
                                _progress.value = downloadedBytes.toFloat() / totalBytes
                            }
                        }
                    }
                }

                // Validate download size
                if (totalBytes > 0 && tmpFile.length() != totalBytes) {
                    Log.e(TAG, "Download incomplete: expected=$totalBytes, got=${tmpFile.length()}")
                    tmpFile.delete()
                    return@withContext null
                }

                // Verify SHA-256 BEFORE making file visible
                if (sha256.isNotEmpty()) {
                    val actual = sha256File(tmpFile)
                    if (actual != sha256) {
                        Log.e(TAG, "SHA-256 mismatch: expected=$sha256, got=$actual")
                        tmpFile.delete()
                        return@withContext null
                    }
                    Log.i(TAG, "SHA-256 verified: $sha256")
                }

                // renameTo + fallback to copyTo for cross-filesystem compat
                val renamed = tmpFile.renameTo(localFile)
                // A failed rename falls back to a copy that overwrites the final file.
                if (!renamed) {
                    Log.w(TAG, "renameTo failed (cross-filesystem?), falling back to copy")
                    tmpFile.copyTo(localFile, overwrite = true)
                    tmpFile.delete()
                }

                // Validate model file after rename — ensure 1KB+ to catch truncated downloads
                if (!localFile.exists() || localFile.length() < 1024) {
                    Log.e(TAG, "Model file missing or empty after rename/copy")
                    return@withContext null
                }

                Log.i(TAG, "Download complete: $modelName (${localFile.length() / 1024 / 1024}MB)")
                _progress.value = 1f
                localFile

            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                tmpFile.delete()
                null
            } finally {
                _downloading.value = false
            }
        }

    /** Compute SHA-256 hash of a file. */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Lowercase hex, two characters per byte (-1 becomes "ff"), 64 characters in all; the
        // expected digest is compared as an exact string, so it must also be lowercase.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
