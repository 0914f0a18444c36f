/*
 * Serializable message pairing a type tag with an error text.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMessage(
    val type: String,
    val error: String
)
