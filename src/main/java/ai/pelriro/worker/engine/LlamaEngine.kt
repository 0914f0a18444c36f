package ai.pelriro.worker.engine

import android.util.Log
import com.jaldaren.library.platform.LlamaBridge
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * llama.cpp inference engine wrapper using jaldaren library.
 * Model loading and inference are serialized via Mutex — one at a time.
 */
class LlamaEngine {
    private val mutex = Mutex()

    /**
     * An empty string means no model is loaded.
     */
    var currentModel: String = ""
        private set
    var isLoaded: Boolean = false
        private set
    var tokensPerSecond: Float = 0f
        private set

    companion object {
        private const val TAG = "LlamaEngine"
    }

    data class InferenceResult(
        val text: String,
        val tokens: Int,
        val latencyMs: Long,
        val error: String,
    )

    /**
     * Load a GGUF model file and initialize for inference.
     * Only one model can be active at a time — calling loadModel() while another model is loaded will unload the old one.
     */
    suspend fun loadModel(modelPath: String, nCtx: Int = 2048, nGpuLayers: Int = 0): Result<Unit> =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    val modelFile = File(modelPath)
                    if (!modelFile.exists()) {
                        return@withContext Result.failure(Exception("Model file not found: $modelPath"))
                    }
                    // Files under 1024 bytes are rejected before the native loader sees them.
                    if (modelFile.length() < 1024) {
                        return@withContext Result.failure(Exception("Model file too small (${modelFile.length()} bytes), likely corrupted: $modelPath"))
                    }

                    Log.i(TAG, "Loading model: ${modelFile.name} (${modelFile.length() / 1024 / 1024}MB)")

                    // Unload previous model if exists
                    if (isLoaded) {
                        // Shutdown errors are ignored so a failed teardown does not block loading
                        // the new model.
                        try { LlamaBridge.shutdown() } catch (_: Exception) {}
                        isLoaded = false
                        currentModel = ""
                    }

                    // The old model is already shut down here, so a false result leaves nothing
                    // loaded.
                    val success = LlamaBridge.initGenerateModel(modelPath)
                    if (!success) {
                        return@withContext Result.failure(Exception("LlamaBridge.initGenerateModel returned false"))
                    }

                    // Apply default generation params
                    LlamaBridge.updateGenerateParams(
                        temperature = 0.7f,
                        maxTokens = 1024,
                        topP = 0.9f,
                        topK = 40,
                        repeatPenalty = 1.1f,
                    )

                    currentModel = modelFile.name
                    isLoaded = true
                    Log.i(TAG, "Model loaded: $currentModel")
                    Result.success(Unit)
                } catch (e: Exception) {
                    Log.e(TAG, "Model load failed", e)
                    isLoaded = false
                    currentModel = ""
                    Result.failure(e)
                }
            }
        }

    /**
     * Run a chat completion with the loaded model.
     * Formats the last message with chat history as context.
     */
    suspend fun chatCompletion(
        messages: List<Pair<String, String>>, // list of (role, content) pairs
        systemPrompt: String = "",
        maxTokens: Int = 1024,
        temperature: Float = 0.7f,
        topP: Float = 0.9f,
    ): InferenceResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Checked while holding the lock, so a concurrent load cannot change the state
            // mid-call.
            if (!isLoaded) {
                return@withContext InferenceResult("", 0, 0, "No model loaded")
            }

            val startTime = System.currentTimeMillis()
            try {
                // Update generation params before each call
                LlamaBridge.updateGenerateParams(
                    temperature = temperature,
                    maxTokens = maxTokens,
                    topP = topP,
                    topK = 40,
                    repeatPenalty = 1.1f,
                )

                // Extract the current user query (last message) and context (previous messages)
                val currentQuery = messages.lastOrNull()?.second ?: ""
                // Every message but the last becomes one "role: content" line. An empty list gives
                // an empty context and an empty query.
                val context = messages.dropLast(1).joinToString("\n") { (role, content) ->
                    "$role: $content"
                }

                // Use generateWithContext: systemPrompt, context, query
                val result = LlamaBridge.generateWithContext(
                    systemPrompt = systemPrompt.ifEmpty { "You are a helpful assistant." },
                    contextBlock = context,
                    userMessage = currentQuery,
                )

                // startTime is taken after the lock is acquired, so time spent waiting for another
                // call is not counted.
                val latencyMs = System.currentTimeMillis() - startTime

                if (result.isNullOrEmpty()) {
                    Log.e(TAG, "LlamaBridge.generateWithContext returned ${if (result == null) "null" else "empty string"}")
                    return@withContext InferenceResult("", 0, latencyMs, "Model returned empty response — may be out of memory or model corrupted")
                }

                // Truncate response if it exceeds requested max_tokens.
                var finalText = result
                // Uses the same 4-characters-per-token estimate. A 5000-character reply with
                // maxTokens 1024 is about 1250 tokens, so it is cut to 4096 characters.
                if (estimateTokens(finalText) > maxTokens) {
                    // Truncate to approximately maxTokens * 4 characters, then cut to last word boundary
                    val maxChars = maxTokens * 4
                    finalText = finalText.take(maxChars)
                    val lastSpace = finalText.lastIndexOf(' ')
                    // Cut at the last space only when it keeps more than half of maxChars. With
                    // maxChars 400, a space at 390 trims to 390, but a space at 150 keeps all 400
                    // characters.
                    if (lastSpace > maxChars / 2) {
                        finalText = finalText.substring(0, lastSpace)
                    }
                }

                val tokens = estimateTokens(finalText)
                // 500 tokens in 2000 ms gives 250 tokens per second. A zero latency reports 0
                // instead of an infinite rate.
                tokensPerSecond = if (latencyMs > 0) (tokens * 1000f) / latencyMs else 0f

                InferenceResult(finalText, tokens, latencyMs, "")
            } catch (e: Exception) {
                Log.e(TAG, "Inference failed", e)
                InferenceResult("", 0, System.currentTimeMillis() - startTime, e.message ?: "Inference failed")
            }
        }
    }

    /**
     * Unload the current model and free resources.
     * Takes the same lock, so a running load or chat completion finishes first.
     */
    suspend fun unload(): Unit = mutex.withLock {
        try {
            LlamaBridge.shutdown()
        } catch (e: Exception) {
            Log.w(TAG, "Shutdown error: ${e.message}")
        }
        isLoaded = false
        currentModel = ""
        tokensPerSecond = 0f
        Log.i(TAG, "Model unloaded")
    }

    /**
     * Rough token estimation: ~4 chars per token, at least 1.
     */
    private fun estimateTokens(text: String): Int {
        // Integer division, so "abc" gives 0, which is raised to 1. Even an empty string counts as
        // 1 token.
        return (text.length / 4).coerceAtLeast(1)
    }
}
