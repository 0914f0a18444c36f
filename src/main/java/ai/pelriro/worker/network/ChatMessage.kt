/*
 * Serializable chat message that pairs a role with its text content.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(val role: String, val content: String)
