/*
 * Wraps every gateway endpoint in one client: each public method builds a path and optional JSON
 * body, calls send, then parses the text into a serialized type, a raw JSON object or nothing. The
 * client holds no state between calls, and an authenticated call needs only the Session it is
 * given. Network failures can fall over to other gateways. An HTTP error status ends the call at
 * once with ApiException.
 */
package win.nextbit.anynetgo.shared.gateway

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import win.nextbit.anynetgo.shared.config.NodeTagsResult

/**
 * 网关 API。请求先发往 [base];[failover] 时网络失败再依次试 [gatewayCandidates] 中的其它网关,
 * 换到的可用网关经 [onWorkingGateway] 报告。HTTP 错误抛 [ApiException],其消息可直接给用户看。
 */
class GatewayClient(
    private val http: HttpClient,
    private val base: String,
    private val failover: Boolean = true,
    private val gatewayCandidates: List<String> = emptyList(),
    private val onWorkingGateway: (String) -> Unit = {},
    private val clientName: String = "anynetgo",
) {
    // ApiException is an IOException, but send throws it outside its network try block, so an
    // error status never moves on to another gateway; callers read status, for example 409 during
    // registration.
    class ApiException(message: String, val status: Int) : IOException(message)

    // A blank body becomes null, so callers cannot tell an empty config from a missing one.
    suspend fun fetchAppConfigJson(): String? = send("/api/v1/guest/app-config?client=${clientName.encodeURLParameter()}")
        .takeIf { it.isNotBlank() }

    // decode turns a blank body into null; a non-blank but malformed body throws a serialization
    // error instead.
    suspend fun fetchConfigEnvelope(session: Session, coreVersion: String): EncryptedConfigEnvelope? =
        decode(EncryptedConfigEnvelope.serializer(), send("/api/v1/client/config?core=${coreVersion.encodeURLParameter()}", session))

    suspend fun fetchSubscription(session: Session): Subscription? =
        decode(Subscription.serializer(), send("/api/v1/user/subscribe", session))

    // Yields null when the body has no "ticket" key; a body that is not a JSON object throws.
    suspend fun fetchUiTicket(session: Session): String? = obj(send("/api/v1/user/ui-ticket", session))["ticket"]?.jsonPrimitive?.contentOrNull

    suspend fun fetchNoticeSummary(session: Session): NoticeSummary {
        val o = obj(send("/api/v1/user/notice-summary", session))
        // Always returns Loaded from here; a missing latestAt becomes 0, which callers treat as
        // "no notices".
        return NoticeSummary.Loaded(o["latestAt"]?.jsonPrimitive?.longOrNull ?: 0, o["important"]?.jsonPrimitive?.contentOrNull)
    }

    suspend fun fetchPanelTicket(session: Session): PanelTicket? = decode(PanelTicket.serializer(), send("/api/v1/user/panel-ticket", session))

    // A null lang is sent as an empty lang= parameter rather than left out.
    suspend fun fetchNodeTags(session: Session, lang: String?): NodeTagsResult? =
        decode(NodeTagsResult.serializer(), send("/api/v1/client/node-tags?lang=${lang.orEmpty().encodeURLParameter()}", session))

    // Only a literal JSON true for "ok" counts; a missing key, a string "true" or false all give
    // false.
    suspend fun verifyLogPassword(session: Session, password: String): Boolean =
        obj(send("/api/v1/user/log-password", session, body("password" to password)))["ok"]?.jsonPrimitive?.booleanOrNull == true

    suspend fun deleteAccount(session: Session, password: String, lang: String) {
        send("/api/v1/user/delete", session, body("password" to password, "lang" to lang))
    }

    // Uses decodeFromString directly, so a blank body throws instead of giving null; with no
    // session, no Authorization header is sent.
    suspend fun login(username: String, password: String): Session =
        json.decodeFromString(Session.serializer(), send("/api/v1/passport/auth/login", null, body("email" to username, "password" to password)))

    // A null invite code is sent as an empty string, so the field is always present.
    suspend fun register(email: String, password: String, emailCode: String, invite: String?): Session = json.decodeFromString(
        Session.serializer(),
        send("/api/v1/passport/auth/register", null,
            body("email" to email, "password" to password, "emailCode" to emailCode, "inviteCode" to invite.orEmpty())),
    )

    suspend fun forgotPassword(email: String, emailCode: String, newPassword: String) {
        send("/api/v1/passport/auth/forget", null, body("email" to email, "emailCode" to emailCode, "password" to newPassword))
    }

    suspend fun sendEmailCode(email: String, scene: String) {
        send("/api/v1/passport/comm/sendEmailVerify", null, body("email" to email, "scene" to scene))
    }

    // Every value is sent as a JSON string primitive, never as a number or boolean.
    private fun body(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })

    private fun obj(text: String): JsonObject = json.parseToJsonElement(text).jsonObject

    private fun <T> decode(serializer: kotlinx.serialization.KSerializer<T>, text: String): T? =
        text.takeIf { it.isNotBlank() }?.let { json.decodeFromString(serializer, it) }

    /** 发一个请求,返回应答正文;[body] 非空时 POST JSON。 */
    private suspend fun send(path: String, session: Session? = null, body: JsonObject? = null): String {
        // The base always comes first and is never repeated: with base A and candidates [B, A, C]
        // the order is [A, B, C]; with failover off it is just [A].
        val order = if (failover) listOf(base) + gatewayCandidates.filter { it != base } else listOf(base)
        var lastError: IOException? = null
        for (gw in order) {
            val response = try {
                // Trailing slashes are trimmed so a gateway ending in "/" does not produce a
                // double slash before the path.
                http.request(gw.trimEnd('/') + path) {
                    method = if (body == null) HttpMethod.Get else HttpMethod.Post
                    header("X-Client", clientName)
                    // The raw token is sent as the Authorization value with no scheme prefix.
                    session?.let { header(HttpHeaders.Authorization, it.token) }
                    body?.let {
                        contentType(ContentType.Application.Json)
                        setBody(it.toString())
                    }
                }
            } catch (e: IOException) {
                // Only an IOException thrown while sending moves on to the next gateway; the last
                // one is kept for the final throw.
                lastError = e
                continue
            }
            // A fallback gateway is reported as soon as it answers, before its status is checked,
            // so even an error response marks it as working.
            if (gw != base) onWorkingGateway(gw)
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                // The server's JSON "message" becomes the user-facing text; a non-JSON body, such
                // as an HTML error page for status 502, falls back to the generic text with 502 in
                // it.
                val message = runCatching { obj(text)["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                throw ApiException(message ?: "请求失败(${response.status.value})", response.status.value)
            }
            return text
        }
        throw lastError ?: IOException("没有可用的网关")
    }

    private companion object {
        /**
         * Unknown keys are ignored, so new server fields do not break decoding of the serialized
         * types.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
