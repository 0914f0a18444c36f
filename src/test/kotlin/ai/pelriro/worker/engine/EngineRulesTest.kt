/*
 * Checks the downloader's refusal and cache rules against a MockWebServer, and the engine's token
 * limit on a dummy model file. Each test uses a fresh temporary directory, which stop deletes.
 */
package ai.pelriro.worker.engine

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val server = MockWebServer()
    private val dir: File = Files.createTempDirectory("models").toFile()

    @After
    fun stop() {
        server.shutdown()
        dir.deleteRecursively()
    }

    @Test
    fun downloaderRefusesNon200AndReusesAVerifiedCache() = runBlocking {
        // A 404 must give null and must leave no file under the target name.
        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/m.gguf").toString()
        assertNull(ModelDownloader.download(url, "n.gguf", dir))
        assertFalse(File(dir, "n.gguf").exists())

        // A file that already holds bytes of the given SHA-256 is returned as it is: requestCount
        // stays 1, counting only the earlier 404, so no second request was made.
        val cached = File(dir, "m.gguf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val sha = MessageDigest.getInstance("SHA-256").digest(cached.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(cached, ModelDownloader.download(url, "m.gguf", dir, sha))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun chatCompletionTruncatesToMaxTokensAtAWordBoundary() = runBlocking {
        val engine = LlamaEngine()
        // LlamaBridge counts any readable file as loaded, so 2048 zero bytes are enough.
        assertTrue(engine.loadModel(File(dir, "m.gguf").apply { writeBytes(ByteArray(2048)) }.path).isSuccess)
        // These are twelve six-letter words; the asserts allow at most three whole words, 3 × 6 +
        // 2 spaces = 20 characters, and no cut word.
        val words = ('a'..'l').joinToString(" ") { "$it".repeat(6) }
        val result = engine.chatCompletion(listOf("user" to words), maxTokens = 5)
        assertEquals("", result.error)
        assertTrue(result.text, result.text.length <= 20)
        assertTrue(result.text, result.text.split(" ").all { it.length == 6 })
        engine.unload()
    }
}
