/*
 * Serializable proxy settings record; no field has a default, so decoding fails if any field is
 * missing.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable data class WireFrontProxy(
    val enabled: Boolean,
    val type: String,
    val server: String,
    val port: Int,
    val username: String,
    val password: String,
)
