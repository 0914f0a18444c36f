package com.jaldaren.library.platform

import java.io.File

/**
 * STAND-IN for the outside native llama.cpp library (not served here), with only the members
 * that LlamaEngine calls. It runs no model: a readable file counts as loaded, and a reply is
 * built from the words of its input, last first, at most maxTokens of them.
 */
object LlamaBridge {
    private var loadedPath: String? = null
    private var maxTokens = 1024

    fun initGenerateModel(modelPath: String): Boolean {
        val file = File(modelPath)
        loadedPath = if (file.isFile && file.canRead()) modelPath else null
        return loadedPath != null
    }

    @Suppress("UNUSED_PARAMETER")
    fun updateGenerateParams(temperature: Float, maxTokens: Int, topP: Float, topK: Int, repeatPenalty: Float) {
        this.maxTokens = maxTokens
    }

    fun generateWithContext(systemPrompt: String, contextBlock: String, userMessage: String): String? {
        if (loadedPath == null) return null
        val words = "$systemPrompt $contextBlock $userMessage".split(Regex("\\s+")).filter { it.isNotEmpty() }
        return words.reversed().take(maxTokens).joinToString(" ")
    }

    fun shutdown() {
        loadedPath = null
    }
}
