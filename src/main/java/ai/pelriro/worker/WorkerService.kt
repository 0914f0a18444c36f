package ai.pelriro.worker

import ai.pelriro.worker.device.DeviceInfo
import ai.pelriro.worker.engine.LlamaEngine
import ai.pelriro.worker.network.OrchestratorClient
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The worker's start: creates the engine and the orchestrator client, connects, and shuts both
 * down when the service ends. The orchestrator URL comes from the start intent's extra.
 */
class WorkerService : Service() {
    companion object {
        const val EXTRA_ORCHESTRATOR_URL = "orchestrator_url"
    }

    private val engine = LlamaEngine()

    /** The running client, for the status screen; null until the service is started with a URL. */
    var client: OrchestratorClient? = null
        private set

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_ORCHESTRATOR_URL)
        if (client == null && url != null) {
            client = OrchestratorClient(
                this,
                DeviceInfo.getDeviceId(this),
                Build.MODEL,
                DeviceInfo.getCapabilities(this),
                engine,
                url,
                File(filesDir, "models"),
            ).apply {
                setSensorCallbacks(battery = ::batteryLevel, temp = ::cpuTemperature)
                connect()
            }
        }
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        client?.shutdown()
        // Off the main thread: unload waits for a running load or inference to finish.
        CoroutineScope(Dispatchers.IO).launch { engine.unload() }
        super.onDestroy()
    }

    /** Battery level from 0 to 1, from the sticky battery intent (1 when there is none). */
    private fun batteryLevel(): Float {
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return 1f
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level >= 0 && scale > 0) level.toFloat() / scale else 1f
    }

    /** CPU temperature in degrees from the first thermal zone, 0 where there is none. */
    private fun cpuTemperature(): Float =
        try {
            File("/sys/class/thermal/thermal_zone0/temp").readText().trim().toFloat() / 1000f
        } catch (e: Exception) {
            0f
        }
}
