/*
 * Keeps one OkHttp WebSocket open to an orchestrator and registers the device as soon as the
 * socket opens. It then sends a heartbeat every 15 seconds from a coroutine and dispatches
 * incoming JSON messages by their type field. Inference, app-update and model-load requests each
 * run in their own coroutine on a shared IO scope and reply over the socket they arrived on.
 * Connection state, a status line and a completed-task counter are published as StateFlows for
 * observers. Socket failures and unexpected closes stop the heartbeat and schedule connect() again
 * after a delay that doubles up to a cap, and shutdown() cancels the scope for good.
 */
package ai.pelriro.worker.network

import ai.pelriro.worker.device.DeviceInfo
import ai.pelriro.worker.engine.AppUpdater
import ai.pelriro.worker.engine.LlamaEngine
import ai.pelriro.worker.engine.ModelDownloader

import android.content.Context
import android.util.Log

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client that maintains persistent connection to the BGML orchestrator.
 *
 * Protocol:
 * 1. Connect to the orchestrator URL
 * 2. Send "register" with device info and capabilities
 * 3. Receive "registered" confirmation
 * 4. Loop:
 *    - Send "heartbeat" periodically with current stats
 *    - Receive "inference_request" -> run LLM -> send "inference_result"
 *    - Receive "model_load" -> download if needed and load the model
 *    - Receive "app_update" -> download and install the update
 * 5. On disconnect: exponential backoff reconnect
 */
class OrchestratorClient(
    private val context: Context,
    private val deviceId: String,
    private val deviceName: String,
    private val capabilities: DeviceCapabilities,
    private val engine: LlamaEngine,
    private val orchestratorUrl: String,
    private val modelsDir: File,
) {
    companion object {
        private const val TAG = "OrchestratorClient"
        /**
         * Three consecutive failed sends, the limit in startHeartbeat, span about 45 seconds at
         * this interval before the socket is forced closed.
         */
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
        /**
         * The reconnect wait starts at INITIAL_RECONNECT_DELAY_MS and doubles after each attempt,
         * so successive waits run 5, 10, 20, 40, 60, 60 seconds until onOpen resets it.
         */
        private const val MAX_RECONNECT_DELAY_MS = 60_000L
        private const val INITIAL_RECONNECT_DELAY_MS = 5_000L
    }

    /**
     * connect() proceeds only from DISCONNECTED or RECONNECTING, so a call while a socket is
     * opening or open returns at once.
     */
    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING
    }

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = _state

    private val _statusMessage = MutableStateFlow("Disconnected")
    val statusMessage: StateFlow<String> = _statusMessage

    private val _inferenceCount = MutableStateFlow(0)
    val inferenceCount: StateFlow<Int> = _inferenceCount

    /**
     * Written by connect() and disconnect() but read in listener callbacks on OkHttp's threads;
     * onClosed compares against it to tell the current socket from a released one.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    private var heartbeatJob: Job? = null
    /**
     * Reset only in onOpen, so repeated failures without a successful open keep growing it up to
     * the cap.
     */
    private var reconnectDelay = INITIAL_RECONNECT_DELAY_MS
    /**
     * Guards handleModelLoad so that only one download-and-load runs at a time.
     */
    private val loadingModel = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one crashing child, such as a failed inference, from cancelling the
     * heartbeat or the other handlers.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Reads never time out because the socket sits idle between requests; the 30-second ping is
     * what lets OkHttp notice a dead peer and report it through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)  // no timeout for WebSocket
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // Callbacks for sensor data (set via setSensorCallbacks)
    private var getBatteryLevel: () -> Float = { 1.0f }
    /**
     * Until setSensorCallbacks replaces them, heartbeats report full battery and zero temperature;
     * both lambdas are invoked on the heartbeat coroutine's IO thread on every beat.
     */
    private var getCpuTemp: () -> Float = { 0f }

    fun setSensorCallbacks(battery: () -> Float, temp: () -> Float) {
        getBatteryLevel = battery
        getCpuTemp = temp
    }

    /**
     * Builds a fresh socket on each call; the listener callbacks drive the rest of the lifecycle,
     * and onFailure and onClosed come back here through scheduleReconnect.
     */
    fun connect() {
        if (_state.value == ConnectionState.CONNECTED || _state.value == ConnectionState.CONNECTING) {
            return
        }

        _state.value = ConnectionState.CONNECTING
        _statusMessage.value = "Connecting..."

        val request = Request.Builder()
            .url(orchestratorUrl)
            .build()

        // The new socket replaces the field at once, so callbacks still arriving from an older
        // socket fail the identity check in onClosed.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "Connected to orchestrator")
                _state.value = ConnectionState.CONNECTED
                _statusMessage.value = "Connected - registering..."
                // A successful open resets the backoff, so the next outage starts again at 5
                // seconds.
                reconnectDelay = INITIAL_RECONNECT_DELAY_MS

                // Send register message
                sendRegister(ws)

                // Start heartbeat loop
                startHeartbeat(ws)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handleMessage(ws, text)
            }

            // OkHttp reports network errors and failed handshakes here instead of through
            // onClosed, so this path must also stop the heartbeat and reschedule.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                _state.value = ConnectionState.RECONNECTING
                _statusMessage.value = "Connection lost - reconnecting..."
                stopHeartbeat()
                scheduleReconnect()
            }

            // Answering the orchestrator's close completes the handshake, which leads to onClosed.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(code, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closed: $code $reason")
                // A socket that disconnect() let go, or that a later connect() replaced, schedules
                // no reconnect.
                if (ws !== webSocket) return
                _state.value = ConnectionState.RECONNECTING
                _statusMessage.value = "Connection closed ($code) - reconnecting..."
                stopHeartbeat()
                scheduleReconnect()
            }
        })
    }

    fun disconnect() {
        stopHeartbeat()
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "User disconnected")
        // Must follow close(): with the field null, the later onClosed for this socket sees a
        // mismatch and returns early.
        webSocket = null
        _state.value = ConnectionState.DISCONNECTED
        _statusMessage.value = "Disconnected"
    }

    fun shutdown() {
        disconnect()
        // Any coroutine launched on the cancelled scope afterward does not run, so heartbeats,
        // reconnects and handlers stop for good.
        scope.cancel()
    }

    // ===== Message Sending =====

    private fun sendRegister(ws: WebSocket) {
        // Carries the engine's current model and tokens-per-second, so registration reflects the
        // engine state at the moment of connecting.
        val msg = RegisterMessage(
            deviceId = deviceId,
            name = deviceName,
            capabilities = capabilities,
            currentModel = engine.currentModel,
            tokensPerSecond = engine.tokensPerSecond,
        )
        ws.send(bgmlJson.encodeToString(msg))
        Log.i(TAG, "Sent register: $deviceId")
    }

    private fun startHeartbeat(ws: WebSocket) {
        // Cancels any earlier loop first, so at most one heartbeat runs per client.
        stopHeartbeat()
        // The loop is bound to the socket passed in, not the field, so it never writes to a newer
        // socket.
        heartbeatJob = scope.launch {
            var consecutiveFailures = 0
            val maxFailures = 3
            var heartbeatCount = 0
            while (isActive) {
                // Waiting before sending means the first heartbeat goes out 15 seconds after
                // register.
                delay(HEARTBEAT_INTERVAL_MS)
                try {
                    val msg = HeartbeatMessage(
                        deviceId = deviceId,
                        status = if (engine.isLoaded) "online" else "no_model",
                        load = DeviceInfo.getCpuLoad(),
                        battery = getBatteryLevel(),
                        temperature = getCpuTemp(),
                        currentModel = engine.currentModel,
                        tokensPerSecond = engine.tokensPerSecond,
                    )
                    // OkHttp's send returns false without throwing when the message cannot be
                    // queued, as once the socket is closing, so both this and the catch count as a
                    // failure.
                    val sent = ws.send(bgmlJson.encodeToString(msg))
                    if (sent) {
                        consecutiveFailures = 0
                        heartbeatCount++
                        if (heartbeatCount % 4 == 0) {
                            Log.i(TAG, "Heartbeat OK #$heartbeatCount | model=${engine.currentModel}")
                        }
                    } else {
                        consecutiveFailures++
                        Log.w(TAG, "Heartbeat send returned false ($consecutiveFailures/$maxFailures)")
                    }
                } catch (e: Exception) {
                    consecutiveFailures++
                    Log.w(TAG, "Heartbeat failed ($consecutiveFailures/$maxFailures): ${e.message}")
                }

                // Force WebSocket close after 3 consecutive heartbeat failures to trigger reconnect
                if (consecutiveFailures >= maxFailures) {
                    Log.e(TAG, "Heartbeat failed $maxFailures times — closing WS to force reconnect")
                    // Closing the socket, not just leaving the loop, hands recovery to the
                    // listener, whose onClosed or onFailure schedules the reconnect.
                    ws.close(1000, "Heartbeat timeout")
                    break
                }
            }
        }
    }

    private fun stopHeartbeat() {
        // Cancellation takes effect at the loop's delay or isActive check, so a send already
        // underway may still complete.
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun scheduleReconnect() {
        scope.launch {
            delay(reconnectDelay)
            // The current value is used before doubling: from 5000 this waits 5 seconds, stores
            // 10000, then calls connect().
            reconnectDelay = (reconnectDelay * 2).coerceAtMost(MAX_RECONNECT_DELAY_MS)
            // If state is already CONNECTED or CONNECTING, connect() returns, so a redundant
            // reconnect does nothing.
            connect()
        }
    }

    // ===== Message Handling =====

    private fun handleMessage(ws: WebSocket, text: String) {
        try {
            // The envelope is decoded only to read type; the full text is then decoded a second
            // time into the specific message class.
            val envelope = bgmlJson.decodeFromString<MessageEnvelope>(text)
            when (envelope.type) {
                "registered" -> {
                    val msg = bgmlJson.decodeFromString<RegisteredMessage>(text)
                    _statusMessage.value = "Registered as ${msg.deviceId}"
                    Log.i(TAG, "Registered: ${msg.deviceId}")
                }
                "inference_request" -> {
                    val msg = bgmlJson.decodeFromString<InferenceRequest>(text)
                    // Long work is launched on the IO scope so the listener thread, which delivers
                    // messages in order, is not blocked; registered and error are handled inline.
                    scope.launch { handleInference(ws, msg) }
                }
                "error" -> {
                    val msg = bgmlJson.decodeFromString<ErrorMessage>(text)
                    Log.e(TAG, "Orchestrator error: ${msg.error}")
                    _statusMessage.value = "Error: ${msg.error}"
                }
                "app_update" -> {
                    val msg = bgmlJson.decodeFromString<AppUpdateMessage>(text)
                    scope.launch { handleAppUpdate(ws, msg) }
                }
                "model_load" -> {
                    val msg = bgmlJson.decodeFromString<ModelLoadRequest>(text)
                    scope.launch { handleModelLoad(msg) }
                }
                else -> {
                    Log.w(TAG, "Unknown message type: ${envelope.type}")
                }
            }
        } catch (e: Exception) {
            // A message that fails to decode is logged and dropped; the connection stays up.
            Log.e(TAG, "Failed to parse message: ${e.message}")
        }
    }

    private suspend fun handleInference(ws: WebSocket, request: InferenceRequest) {
        try {
            _statusMessage.value = "Processing inference..."

            // Flattens each message to a role/content pair, the form the engine takes.
            val messages = request.messages.map { it.role to it.content }

            val result = engine.chatCompletion(
                messages = messages,
                systemPrompt = request.systemPrompt,
                maxTokens = request.maxTokens,
                temperature = request.temperature,
                topP = request.topP,
            )

            // Send result back regardless of stream mode
            if (request.stream) {
                // In stream mode the whole completion goes out as one chunk with done set, not
                // token by token.
                val chunk = StreamChunkMessage(
                    taskId = request.taskId,
                    deviceId = deviceId,
                    delta = result.text,
                    done = true,
                    tokensGenerated = result.tokens,
                    latencyMs = result.latencyMs,
                    error = result.error,
                )
                ws.send(bgmlJson.encodeToString(chunk))
            } else {
                // The result counts as completed only when the engine's error string is empty; the
                // text is sent either way.
                val response = InferenceResultMessage(
                    taskId = request.taskId,
                    deviceId = deviceId,
                    status = if (result.error.isEmpty()) "completed" else "failed",
                    responseText = result.text,
                    tokensGenerated = result.tokens,
                    latencyMs = result.latencyMs,
                    error = result.error,
                )
                ws.send(bgmlJson.encodeToString(response))
            }

            // Counted after either reply is sent, including one marked failed; the atomic update
            // keeps concurrent inferences from losing increments.
            _inferenceCount.update { it + 1 }
            _statusMessage.value = "Online | ${_inferenceCount.value} tasks completed"

            Log.i(TAG, "Inference done: ${result.tokens} tokens in ${result.latencyMs}ms")
        } catch (e: Exception) {
            Log.e(TAG, "Inference handler crashed", e)
            _statusMessage.value = "Inference error: ${e.message}"
            try {
                // The fallback reply carries only the task id and the error, so the task still
                // gets an answer; a send on a dead socket is ignored.
                val errorResult = InferenceResultMessage(
                    taskId = request.taskId,
                    deviceId = deviceId,
                    status = "failed",
                    error = e.message ?: "Inference crashed",
                )
                ws.send(bgmlJson.encodeToString(errorResult))
            } catch (_: Exception) {
                // WebSocket may be dead
            }
        }
    }

    /**
     * Reports progress through acks in order: downloading before the download starts, then
     * installing on success or failed with the error.
     */
    private suspend fun handleAppUpdate(ws: WebSocket, msg: AppUpdateMessage) {
        try {
            _statusMessage.value = "Downloading update v${msg.version}..."
            Log.i(TAG, "App update requested: v${msg.version} url=${msg.url}")

            // Ack: downloading
            val ackDownloading = AppUpdateAckMessage(
                deviceId = deviceId,
                version = msg.version,
                status = "downloading",
            )
            ws.send(bgmlJson.encodeToString(ackDownloading))

            // Suspends this coroutine for the whole download; the installing ack is the last this
            // handler sends for the version.
            val result = AppUpdater.downloadAndInstall(context, msg.url, msg.sha256, msg.version)

            if (result.success) {
                _statusMessage.value = "Installing update v${msg.version}..."
                // Ack: installing
                val ackInstalling = AppUpdateAckMessage(
                    deviceId = deviceId,
                    version = msg.version,
                    status = "installing",
                )
                ws.send(bgmlJson.encodeToString(ackInstalling))
                Log.i(TAG, "Update install triggered: v${msg.version}")
            } else {
                _statusMessage.value = "Update failed: ${result.error}"
                val ackFailed = AppUpdateAckMessage(
                    deviceId = deviceId,
                    version = msg.version,
                    status = "failed",
                    error = result.error,
                )
                ws.send(bgmlJson.encodeToString(ackFailed))
                Log.e(TAG, "Update failed: ${result.error}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "App update handler crashed", e)
            _statusMessage.value = "Update error: ${e.message}"
            try {
                // If the crash came after the downloading ack, this failed ack closes out the
                // sequence for that version.
                val ackError = AppUpdateAckMessage(
                    deviceId = deviceId,
                    version = msg.version,
                    status = "failed",
                    error = e.message ?: "Update crashed",
                )
                ws.send(bgmlJson.encodeToString(ackError))
            } catch (_: Exception) {}
        }
    }

    /**
     * The already-loaded check comes before taking the flag, so a repeated request for the current
     * model returns without touching loadingModel.
     */
    private suspend fun handleModelLoad(msg: ModelLoadRequest) {
        // Skip if already loaded
        if (engine.isLoaded && engine.currentModel == msg.modelName) {
            Log.i(TAG, "Model already loaded: ${msg.modelName}, skipping reload")
            _statusMessage.value = "Ready | ${msg.modelName}"
            return
        }

        // Skip if another load is in progress; its flag must stay set. compareAndSet tests and sets
        // the flag in one step, so of two requests that arrive together only one goes on.
        if (!loadingModel.compareAndSet(false, true)) {
            Log.i(TAG, "Model load already in progress, skipping duplicate request")
            return
        }
        try {
            // The flag was set just above, and finally clears it on every later exit, including
            // the early returns for an invalid name or a failed download. The duplicate-request
            // return above sits outside try so it leaves the running load's flag untouched.
            _statusMessage.value = "Loading model: ${msg.modelName}..."
            Log.i(TAG, "Model load requested: ${msg.modelName} url=${msg.url}")

            // Check if model file already exists on device
            val targetFile = File(modelsDir, msg.modelName)

            // Rejects names that resolve outside modelsDir, such as "../x", before anything is
            // downloaded or loaded.
            if (!isInsideModelsDir(targetFile)) {
                _statusMessage.value = "Invalid model name: ${msg.modelName}"
                Log.e(TAG, "Model path outside models directory: ${msg.modelName}")
                return
            }

            // Downloads only when the file is missing and a URL was sent; an existing file is
            // loaded without downloading again.
            if (!targetFile.exists() && msg.url.isNotEmpty()) {
                // Download the model file
                _statusMessage.value = "Downloading ${msg.modelName}..."
                val downloadedFile = ModelDownloader.download(msg.url, msg.modelName, modelsDir, msg.sha256)

                if (downloadedFile == null) {
                    _statusMessage.value = "Download failed: ${msg.modelName}"
                    Log.e(TAG, "Model download failed: ${msg.modelName}")
                    return
                }
                _statusMessage.value = "Download complete. Loading model..."
            }

            // Checked again because the file may have just come from the download; with no URL and
            // no file this reaches the not-available branch.
            if (targetFile.exists()) {
                // loadModel returns a Result, so an engine failure lands in the else branch rather
                // than the catch.
                val result = engine.loadModel(targetFile.absolutePath)
                if (result.isSuccess) {
                    _statusMessage.value = "Ready | ${msg.modelName}"
                    Log.i(TAG, "Model loaded successfully: ${msg.modelName}")
                } else {
                    _statusMessage.value = "Model load failed: ${result.exceptionOrNull()?.message}"
                    Log.e(TAG, "Model load failed", result.exceptionOrNull())
                }
            } else {
                _statusMessage.value = "Model not available: ${msg.modelName}"
                Log.e(TAG, "Model file not found: ${targetFile.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Model load handler crashed", e)
            _statusMessage.value = "Model error: ${e.message}"
        } finally {
            // Runs on every exit after the compareAndSet, so a later request can start a new load.
            loadingModel.set(false)
        }
    }

    /**
     * canonicalFile resolves ".." and symlinks before comparing, and Path.startsWith matches whole
     * name components: with modelsDir /data/models, "../x.gguf" becomes /data/x.gguf and fails,
     * and a sibling /data/models2 fails too. A name resolving to modelsDir itself, such as ".", is
     * rejected by the inequality.
     */
    private fun isInsideModelsDir(file: File): Boolean {
        val base = modelsDir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }
}
