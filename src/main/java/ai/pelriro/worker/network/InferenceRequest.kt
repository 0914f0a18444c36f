package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inference request; serialized with snake_case keys for the multi-word fields.
 */
@Serializable
data class InferenceRequest(
    val type: String,
    @SerialName("task_id")
    val taskId: String,
    val messages: List<ChatMessage> = emptyList(),
    @SerialName("system_prompt")
    val systemPrompt: String = "",
    @SerialName("framework_name")
    val frameworkName: String = "general",
    @SerialName("max_tokens")
    val maxTokens: Int = 1024,
    val temperature: Float = 0.7f,
    @SerialName("top_p")
    val topP: Float = 0.9f,
    val stream: Boolean = false,
)
