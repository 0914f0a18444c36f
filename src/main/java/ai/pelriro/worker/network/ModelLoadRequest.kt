/*
 * Serializable request naming a model to load; url and sha256 default to empty when absent.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelLoadRequest(
    val type: String,
    @SerialName("model_name") val modelName: String,
    val url: String = "",
    val sha256: String = "",
)
