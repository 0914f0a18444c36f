package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Message sent to the server with the result of a task.
 */
@Serializable
data class InferenceResultMessage(
    val type: String = "inference_result",
    @SerialName("task_id")
    val taskId: String,
    @SerialName("device_id")
    val deviceId: String,
    val status: String,
    @SerialName("response_text")
    val responseText: String = "",
    @SerialName("tokens_generated")
    val tokensGenerated: Int = 0,
    @SerialName("latency_ms")
    val latencyMs: Long = 0,
    val error: String = ""
)
