/*
 * Serializable device hardware and OS details, with snake_case keys for multiword fields.
 */
package ai.pelriro.worker.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding leaves gpu and npu empty when their keys are absent.
 */
@Serializable
data class DeviceCapabilities(
    @SerialName("ram_mb") val ramMb: Int,
    @SerialName("cpu_cores") val cpuCores: Int,
    @SerialName("cpu_name") val cpuName: String,
    val gpu: String = "",
    val npu: String = "",
    val os: String,
    @SerialName("device_type") val deviceType: String
)
