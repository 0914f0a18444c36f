package ai.pelriro.worker

import ai.pelriro.worker.network.OrchestratorClient
import ai.pelriro.worker.ui.MainScreenContent
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Example host of the status screen, not a test: on a phone an Activity would call setContent,
 * and Android's Compose is not served here. It starts WorkerService with -Dorchestrator.url,
 * shows MainScreenContent through Compose Desktop, writes target/screen.png and prints the status
 * whenever it changes, and runs until it is stopped:
 * mvn -B test -Dtest=ScreenHost -Dorchestrator.url=ws://127.0.0.1:8765/
 */
@RunWith(RobolectricTestRunner::class)
class ScreenHost {
    companion object {
        /** The status card with the client's states collected, or with none before the service runs. */
        fun statusScene(client: OrchestratorClient?) = ImageComposeScene(480, 160, Density(1.5f)) {
            MaterialTheme {
                Column {
                    MainScreenContent(
                        client?.statusMessage?.collectAsState(),
                        client?.inferenceCount?.collectAsState(),
                        client?.state?.collectAsState(),
                    )
                }
            }
        }
    }

    @Test
    fun run() {
        val url = System.getProperty("orchestrator.url")
        val service = Robolectric.buildService(
            WorkerService::class.java, Intent().putExtra(WorkerService.EXTRA_ORCHESTRATOR_URL, url),
        ).create().startCommand(0, 1).get()
        val client = service.client!!
        val scene = statusScene(client)
        var shown = ""
        while (true) {
            val now = "${client.state.value} | ${client.statusMessage.value} | tasks: ${client.inferenceCount.value}"
            if (now != shown) {
                File("target/screen.png").writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
                println(now)
                shown = now
            }
            Thread.sleep(200)
        }
    }
}
