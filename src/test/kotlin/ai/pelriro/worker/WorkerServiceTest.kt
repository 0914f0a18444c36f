/*
 * Each test starts a fresh StandInOrchestrator and a WorkerService pointed at it, then reads the
 * worker's JSON messages from a queue fed by the orchestrator's callback; stop destroys the
 * service before shutting the server down.
 */
package ai.pelriro.worker

import android.content.Intent
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import orchestrator.StandInOrchestrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkerServiceTest {
    private val received = LinkedBlockingQueue<String>()
    private val orchestrator = StandInOrchestrator { received.add(it) }
    /**
     * Built in a field initializer after the orchestrator, whose start() supplies the URL;
     * startCommand runs onStartCommand, which creates the client and connects at once.
     */
    private val service = Robolectric.buildService(
        WorkerService::class.java,
        Intent().putExtra(WorkerService.EXTRA_ORCHESTRATOR_URL, orchestrator.start()),
    ).create().startCommand(0, 1)

    @After
    fun stop() {
        service.destroy()
        orchestrator.shutdown()
    }

    /**
     * Waits up to ten seconds for the next message; on a timeout the null fails the test through
     * !!.
     */
    private fun nextMessage() = Json.parseToJsonElement(received.poll(10, TimeUnit.SECONDS)!!).jsonObject

    @Test
    fun startRegistersWithTheDeviceCapabilitiesAndStopCloses() {
        val register = nextMessage()
        assertEquals("register", register.getValue("type").jsonPrimitive.content)
        val capabilities = register.getValue("capabilities").jsonObject
        assertEquals(Runtime.getRuntime().availableProcessors(), capabilities.getValue("cpu_cores").jsonPrimitive.int)
        // Destroying the service shuts the client down, and the orchestrator clears worker only
        // when the close reaches onClosing, so the loop polls for up to five seconds.
        service.destroy()
        val end = System.currentTimeMillis() + 5_000
        while (orchestrator.worker != null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertNull("the worker's socket is still open", orchestrator.worker)
    }

    /**
     * Renders once so that the semantics tree exists, then gathers the Text of every node
     * unmerged, which gives each string drawn on the card.
     */
    private fun texts(scene: ImageComposeScene): List<String> {
        scene.render()
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    @Test
    fun screenShowsTheClientStateOrNotStarted() {
        val client = service.get().client!!
        // Skips the register message, so that each later nextMessage is the reply to one request.
        nextMessage()
        // The next request goes out once the last handler has written its status, so no two handlers race.
        repeat(2) {
            orchestrator.send("""{"type":"inference_request","task_id":"t$it"}""")
            nextMessage()
            val end = System.currentTimeMillis() + 10_000
            while (client.statusMessage.value != "Online | ${it + 1} tasks completed" && System.currentTimeMillis() < end) Thread.sleep(20)
        }
        // The texts come from the client's flows, so two finished requests must read 2 in both the
        // status line and the counter, while a null client must show the not-started texts.
        val shown = texts(ScreenHost.statusScene(client))
        assertTrue(shown.toString(), shown.containsAll(listOf("CONNECTED", "Online | 2 tasks completed", "Tasks completed: 2")))
        assertTrue(texts(ScreenHost.statusScene(null)).containsAll(listOf("DISCONNECTED", "Not started")))
    }
}
