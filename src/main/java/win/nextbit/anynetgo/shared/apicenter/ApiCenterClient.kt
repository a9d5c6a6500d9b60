/*
 * Asks the resolved API center for a code's access decision, sending the code and OS family as
 * query parameters, and decodes the JSON body into Access. Fields missing from the answer take
 * Access's defaults.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** API 中心:按平台码取准入判定与网关 API 列表。 */
class ApiCenterClient(
    private val http: HttpClient,
    private val apiCenterResolver: ApiCenterResolver,
    private val osFamily: String,
) {
    @Serializable
    data class Access(val allowed: Boolean, val apis: List<String> = emptyList(), val ttl: Long = 0, val reason: String? = null)

    /** 网络失败或非 200 时抛出。 */
    suspend fun access(code: String): Access {
        val center = apiCenterResolver.resolve()
        val response = try {
            http.get(center.trimEnd('/') + "/apicenter/v1/access") {
                parameter("code", code)
                parameter("os", osFamily)
            }
        } catch (e: IOException) {
            // Only I/O errors drop the remembered center so the next call probes again; other
            // exceptions keep it.
            apiCenterResolver.forget()
            throw e
        }
        if (response.status.value != 200) throw IOException("API 中心应答 ${response.status.value}")
        return json.decodeFromString(Access.serializer(), response.bodyAsText())
    }

    private companion object {
        /**
         * Unknown fields in the answer are skipped instead of failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
