package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Единый конверт сообщений: обязательный `kind` и необязательные поля.
 *
 * Нулл-поля со значением по умолчанию не сериализуются, если JSON
 * кодирует с encodeDefaults=false.
 */
@Serializable
data class Envelope(
    val kind: String,
    val id: Long? = null,
    val method: String? = null,
    val event: String? = null,
    val payload: JsonElement? = null,
    val error: String? = null,
    val code: String? = null,
    val detail: String? = null,
)
