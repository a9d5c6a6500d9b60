/*
 * Turns API center entries into gateway URLs, downloading list files over HTTP one after another.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * 把 API 中心给的条目展开为网关地址:以 `.json` 结尾的条目是网关列表(JSON 字符串数组),取回后展开;
 * 其余条目即网关。只留 http/https,去掉结尾斜杠并去重,保持顺序。
 */
class GatewayEndpointResolver(private val http: HttpClient) {
    suspend fun expand(apis: List<String>): List<String> = apis.flatMap { api ->
        if (api.substringBefore('?').endsWith(".json")) fetchList(api) else listOf(api)
    }.map { it.trim().trimEnd('/') }
        .filter { it.startsWith("https://") || it.startsWith("http://") }
        .distinct()

    /**
     * A list that fails to download or parse adds nothing instead of failing the whole expansion;
     * cancellation still propagates.
     */
    private suspend fun fetchList(url: String): List<String> = try {
        Json.parseToJsonElement(http.get(url).bodyAsText()).jsonArray.map { it.jsonPrimitive.content }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
}
