/*
 * Drives a real OrchestratorClient over a WebSocket to StandInOrchestrator, whose callback parses
 * every message the worker sends into a queue. Each test connects first and holds on to the
 * register message. Commands go out as raw JSON. Results are read back either from the queue with
 * next, which skips other message types, or from statusMessage with awaitStatus. Model and APK
 * bodies are served by a second MockWebServer.
 */
package ai.pelriro.worker.network

import ai.pelriro.worker.engine.LlamaEngine
import android.app.Application
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import orchestrator.StandInOrchestrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrchestratorClientTest {
    private val received = LinkedBlockingQueue<JsonObject>()
    private val orchestrator = StandInOrchestrator { received.add(Json.parseToJsonElement(it).jsonObject) }
    private val files = MockWebServer()
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * These are the fields that the register message must carry, exactly as bgmlJson encodes them.
     */
    private val capabilities = DeviceCapabilities(4096, 8, "test-cpu", os = "Android 15", deviceType = "android")
    private lateinit var client: OrchestratorClient
    private lateinit var register: JsonObject

    @Before
    fun connect() {
        val url = orchestrator.start()
        client = OrchestratorClient(
            context, "dev-1", "Test", capabilities, LlamaEngine(), url, File(context.filesDir, "models"),
        )
        client.connect()
        // Every test begins after the register message has reached the server.
        register = next("register")
    }

    @After
    fun stop() {
        client.shutdown()
        orchestrator.shutdown()
        files.shutdown()
    }

    /**
     * One deadline covers the whole loop, so skipped heartbeats or acks do not extend the wait;
     * once it passes, error fails the test.
     */
    private fun next(type: String, seconds: Long = 10): JsonObject {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val message = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS) ?: error("no $type")
            if (message.string("type") == type) return message
        }
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    private fun awaitStatus(prefix: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!client.statusMessage.value.startsWith(prefix)) {
            assertTrue("status: ${client.statusMessage.value}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Each call queues one response; every URL has the same path, and the server answers in queue
     * order.
     */
    private fun serve(body: ByteArray): String {
        files.enqueue(MockResponse().setBody(Buffer().write(body)))
        return files.url("/file").toString()
    }

    private fun sha256(body: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }

    private fun inference(taskId: String, stream: Boolean = false) = orchestrator.send(
        """{"type":"inference_request","task_id":"$taskId","stream":$stream,
           "messages":[{"role":"user","content":"hello"},{"role":"user","content":"what is a worker"}]}"""
    )

    @Test
    fun registerCarriesCapabilitiesAndRegisteredShows() {
        assertEquals("dev-1", register.string("device_id"))
        // The comparison is made as JSON, so default fields such as os and deviceType must be
        // present too.
        assertEquals(bgmlJson.encodeToJsonElement(DeviceCapabilities.serializer(), capabilities), register["capabilities"])
        awaitStatus("Registered as dev-1")
    }

    @Test
    fun heartbeatAfterFifteenSeconds() {
        // A heartbeat is expected fifteen seconds after connecting, hence the twenty-second wait;
        // with no model loaded, its status is no_model.
        val heartbeat = next("heartbeat", 20)
        assertEquals("no_model", heartbeat.string("status"))
        assertEquals("dev-1", heartbeat.string("device_id"))
        assertTrue(heartbeat.string("load").toFloat() in 0f..1f)
    }

    @Test
    fun reconnectsAfterTheServerClosesButNotAfterDisconnect() {
        // A close from the server side must show its code and must lead to a fresh register within
        // fifteen seconds.
        orchestrator.worker!!.close(1001, "going away")
        awaitStatus("Connection closed (1001)")
        assertEquals("dev-1", next("register", 15).string("device_id"))

        client.disconnect()
        val end = System.currentTimeMillis() + 5_000
        while (orchestrator.worker != null && System.currentTimeMillis() < end) Thread.sleep(20)
        // An extra half second after the socket is gone gives a reconnect time to show up before
        // the state is checked.
        Thread.sleep(500)
        assertEquals(OrchestratorClient.ConnectionState.DISCONNECTED, client.state.value)
    }

    @Test
    fun inferenceWithoutAndWithAModel() {
        inference("t1")
        val failed = next("inference_result")
        assertEquals("failed", failed.string("status"))
        assertEquals("No model loaded", failed.string("error"))

        val model = ByteArray(2048) { it.toByte() }
        orchestrator.send("""{"type":"model_load","model_name":"m.gguf","url":"${serve(model)}","sha256":"${sha256(model)}"}""")
        awaitStatus("Ready | m.gguf")

        inference("t2")
        val completed = next("inference_result")
        assertEquals("t2", completed.string("task_id"))
        assertEquals("completed", completed.string("status"))
        // LlamaBridge replies with the words of its input, so the word worker from the last
        // message appears.
        assertTrue(completed.string("response_text").contains("worker"))

        inference("t3", stream = true)
        val chunk = next("stream_chunk")
        // done is read as a string; since the first stream_chunk already has done true, a single
        // chunk carrying the whole reply is expected.
        assertEquals("true", chunk.string("done"))
        assertTrue(chunk.string("delta").isNotEmpty())
        // The failed request of t1 counts too: three requests, three tasks completed.
        awaitStatus("Online | 3 tasks completed")
    }

    @Test
    fun modelLoadRefusesEscapingNamesAndBadDownloads() {
        // A name that reaches outside the models directory is refused by its name alone.
        orchestrator.send("""{"type":"model_load","model_name":"../escape.gguf","url":"http://127.0.0.1:9/x"}""")
        awaitStatus("Invalid model name: ../escape.gguf")
        val model = ByteArray(2048)
        // With a sha256 that the body does not match, the download is reported as failed.
        orchestrator.send("""{"type":"model_load","model_name":"bad.gguf","url":"${serve(model)}","sha256":"${"0".repeat(64)}"}""")
        awaitStatus("Download failed: bad.gguf")
    }

    @Test
    fun appUpdateAcksDownloadingThenInstallingOrFailed() {
        val apk = ByteArray(4096) { (it * 7).toByte() }
        // A good APK is acknowledged twice, first downloading and then installing, and it leaves
        // one session in Robolectric's package installer.
        orchestrator.send("""{"type":"app_update","version":"2.0","url":"${serve(apk)}","sha256":"${sha256(apk)}"}""")
        assertEquals("downloading", next("app_update_ack").string("status"))
        assertEquals("installing", next("app_update_ack").string("status"))
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)

        // A second update whose hash does not match still acks downloading first, then failed with
        // a non-empty error.
        orchestrator.send("""{"type":"app_update","version":"2.1","url":"${serve(apk)}","sha256":"${"0".repeat(64)}"}""")
        assertEquals("downloading", next("app_update_ack").string("status"))
        val failed = next("app_update_ack")
        assertEquals("failed", failed.string("status"))
        assertTrue(failed.string("error").isNotEmpty())
    }

    @Test
    fun orchestratorErrorShows() {
        // An error command from the orchestrator appears in the status line with its text.
        orchestrator.send("""{"type":"error","error":"unknown device"}""")
        awaitStatus("Error: unknown device")
    }
}
