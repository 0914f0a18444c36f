/*
 * Serializable heartbeat report of a device's status, load, battery, temperature, current model
 * and token rate.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only deviceId lacks a default; three fields serialize under snake_case names.
 */
@Serializable
data class HeartbeatMessage(
    val type: String = "heartbeat",
    @SerialName("device_id")
    val deviceId: String,
    val status: String = "online",
    val load: Float = 0.0f,
    val battery: Float = 1.0f,
    val temperature: Float = 0.0f,
    @SerialName("current_model")
    val currentModel: String = "",
    @SerialName("tokens_per_second")
    val tokensPerSecond: Float = 0.0f
)
