/*
 * Serializable acknowledgement for an app update, reporting the device, version and status, with
 * error defaulting to empty.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateAckMessage(
    val type: String = "app_update_ack",
    @SerialName("device_id") val deviceId: String,
    val version: String,
    val status: String,
    val error: String = ""
)
