package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Network message identifying a registered device. */
@Serializable
data class RegisteredMessage(
    val type: String,
    @SerialName("device_id") val deviceId: String,
)
