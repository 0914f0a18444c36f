/*
 * The single entry, downloadAndInstall, never throws: a failed download or any exception becomes
 * an UpdateResult with success false and a message. Success true means only that the install
 * session was committed, since the install's outcome arrives later as a broadcast.
 */
package ai.pelriro.worker.engine

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.io.File

/**
 * Downloads an app update with the checks that models get (tmp file, SHA-256, rename) and hands
 * the APK to the framework's PackageInstaller as a committed session, whose status is broadcast
 * as INSTALL_STATUS.
 */
object AppUpdater {

    private const val TAG = "AppUpdater"
    private const val ACTION_INSTALL_STATUS = "ai.pelriro.worker.INSTALL_STATUS"

    data class UpdateResult(val success: Boolean, val error: String = "")

    suspend fun downloadAndInstall(context: Context, url: String, sha256: String, version: String): UpdateResult =
        try {
            /**
             * The APK is named by version under cacheDir/updates; a null return is taken as a
             * failed download or a SHA-256 mismatch.
             */
            val apk = ModelDownloader.download(url, "update-$version.apk", File(context.cacheDir, "updates"), sha256)
            if (apk == null) {
                UpdateResult(false, "Download failed or SHA-256 mismatch: $url")
            } else {
                install(context, apk)
                UpdateResult(true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Update failed", e)
            // The error falls back to the exception's class name when it carries no message.
            UpdateResult(false, e.message ?: e.javaClass.simpleName)
        }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite(apk.name, 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
            }
            // The request code is the session id, so each session gets its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its status extras, and setPackage keeps the
            // broadcast inside this app.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
        Log.i(TAG, "Install session $sessionId committed: ${apk.name}")
    }
}
