/*
 * Serializable registration message for a device, with snake_case keys; type defaults to
 * "register", current model to empty and tokens per second to zero.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterMessage(
    val type: String = "register",
    @SerialName("device_id") val deviceId: String,
    val name: String,
    val capabilities: DeviceCapabilities,
    @SerialName("current_model") val currentModel: String = "",
    @SerialName("tokens_per_second") val tokensPerSecond: Float = 0f,
)
