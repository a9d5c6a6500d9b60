/*
 * Declares a serializable request holding a gateway or gateway list, token, envelope, subToken, ua
 * and deadlineMs.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any of them.
 */
@Serializable
data class WireEnvelopeRequest(
    val gateway: String? = null,
    val gateways: List<String>? = null,
    val token: String? = null,
    val envelope: WireEnvelope? = null,
    val subToken: String? = null,
    val ua: String? = null,
    val deadlineMs: Long? = null,
)
