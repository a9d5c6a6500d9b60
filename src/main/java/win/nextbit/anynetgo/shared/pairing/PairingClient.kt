/*
 * Runs the QR pairing exchange against the API center: start creates a pairing session, and poll
 * is then called repeatedly with its id until the status is approved or expired. The base URL is
 * resolved anew for each request, and any non-success status becomes an IOException.
 */
package win.nextbit.anynetgo.shared.pairing

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.apicenter.ApiCenterResolver

/** 扫码登录:在 API 中心开一个配对会话,手机端扫码批准后取得平台码与会话。 */
class PairingClient(private val http: HttpClient, private val apiCenterResolver: ApiCenterResolver) {
    /** [qr] 为二维码内容,[expiresIn] 秒后失效。 */
    @Serializable
    data class Pairing(val id: String, val qr: String, val expiresIn: Int)

    /** [status] = waiting / approved / expired;approved 时带平台码与会话。 */
    @Serializable
    data class Status(val status: String, val code: String? = null, val token: String? = null, val subToken: String? = null)

    /**
     * The response body must decode to Pairing; a missing id, qr or expiresIn throws a
     * serialization error.
     */
    suspend fun start(): Pairing = json.decodeFromString(Pairing.serializer(), call { http.post("$it/apicenter/v1/pairing") })

    /**
     * The id is placed in the path as given, without encoding.
     */
    suspend fun poll(id: String): Status = json.decodeFromString(Status.serializer(), call { http.get("$it/apicenter/v1/pairing/$id") })

    private suspend fun call(request: suspend (String) -> io.ktor.client.statement.HttpResponse): String {
        // The resolver is consulted per request, so successive polls may go to different bases if
        // its result changes.
        val response = request(apiCenterResolver.resolve().trimEnd('/'))
        // The error carries only the status value; the body is not read on failure.
        if (!response.status.isSuccess()) throw IOException("配对失败(${response.status.value})")
        return response.bodyAsText()
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
