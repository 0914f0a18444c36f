package ai.pelriro.worker.device

import ai.pelriro.worker.network.DeviceCapabilities
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File

/**
 * What the worker reports of the device it runs on.
 */
object DeviceInfo {
    private var lastTotal = 0L
    private var lastIdle = 0L

    /** Stable id of this device: ANDROID_ID (fixed per signing key and user), the model name where there is none. */
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.MODEL

    fun getCapabilities(context: Context): DeviceCapabilities {
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        return DeviceCapabilities(
            ramMb = (memory.totalMem / 1024 / 1024).toInt(),
            cpuCores = Runtime.getRuntime().availableProcessors(),
            cpuName = Build.HARDWARE,
            os = "Android ${Build.VERSION.RELEASE}",
            deviceType = "android",
        )
    }

    /**
     * CPU load from 0 to 1: the share of non-idle time in /proc/stat since the previous call (since
     * boot on the first). 0 when /proc/stat cannot be read.
     */
    @Synchronized
    fun getCpuLoad(): Float {
        // "cpu  user nice system idle iowait irq softirq steal ..."; idle and iowait are idle time
        val times = try {
            File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).map { it.toLong() }
        } catch (e: Exception) {
            return 0f
        }
        val total = times.take(8).sum()
        val idle = times[3] + times.getOrElse(4) { 0L }
        val deltaTotal = total - lastTotal
        val deltaIdle = idle - lastIdle
        lastTotal = total
        lastIdle = idle
        return if (deltaTotal > 0) ((deltaTotal - deltaIdle).toFloat() / deltaTotal).coerceIn(0f, 1f) else 0f
    }
}
