/*
 * Serializable app update request in which only type is required; the other fields default when
 * absent, so version becomes "latest".
 */
package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateMessage(
    val type: String,
    val version: String = "latest",
    val url: String = "",
    val sha256: String = "",
    @SerialName("size_mb") val sizeMb: Float = 0f,
    val force: Boolean = false
)
