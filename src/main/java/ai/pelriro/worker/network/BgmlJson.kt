package ai.pelriro.worker.network

import kotlinx.serialization.json.Json

/**
 * The one Json of the protocol: defaulted fields, type included, are encoded, and keys that a
 * message class does not hold (such as everything but type for MessageEnvelope) are ignored.
 */
val bgmlJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}
