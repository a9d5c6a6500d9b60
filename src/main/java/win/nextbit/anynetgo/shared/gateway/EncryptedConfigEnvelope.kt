package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/** 网关下发的加密配置,由内核解密。 */
@Serializable
data class EncryptedConfigEnvelope(val salt: String, val nonce: String, val tag: String, val ciphertext: String)
