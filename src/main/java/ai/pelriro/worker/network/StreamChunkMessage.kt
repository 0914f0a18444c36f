package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A streaming token chunk for a task. */
@Serializable
data class StreamChunkMessage(
    val type: String = "stream_chunk",
    @SerialName("task_id") val taskId: String,
    @SerialName("device_id") val deviceId: String,
    val delta: String = "",
    val done: Boolean = false,
    @SerialName("tokens_generated") val tokensGenerated: Int = 0,
    @SerialName("latency_ms") val latencyMs: Long = 0L,
    val error: String = "",
)
