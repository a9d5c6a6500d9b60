/*
 * Bundles four string values into one record that kotlinx.serialization can encode and decode.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable
data class WireEnvelope(
    val salt: String,
    val nonce: String,
    val tag: String,
    val ciphertext: String,
)
