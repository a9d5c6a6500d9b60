/*
 * A kotlinx-serializable request payload with required WireOptions and optional gateway, token,
 * envelope and deadline fields.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/**
 * Every property except options defaults to null, so decoding input that lacks those keys still
 * succeeds.
 */
@Serializable
data class WireRequest(
    val options: WireOptions,
    val gateway: String? = null,
    val gateways: List<String>? = null,
    val token: String? = null,
    val envelope: WireEnvelope? = null,
    val subToken: String? = null,
    val ua: String? = null,
    val deadlineMs: Long? = null,
)
