package ai.pelriro.worker.network

import kotlinx.serialization.Serializable

/**
 * Message envelope that carries only the required `type` field.
 */
@Serializable
data class MessageEnvelope(val type: String)
