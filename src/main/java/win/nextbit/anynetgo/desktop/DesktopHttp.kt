/*
 * Builds the desktop Ktor client on OkHttp; every request gets the app's user agent header.
 */
package win.nextbit.anynetgo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import java.util.concurrent.TimeUnit
import win.nextbit.anynetgo.shared.net.AppUserAgent

/**
 * 桌面端共用的 HTTP 客户端(OkHttp)。[retryOnFailure] = false 时连接失败不自动重发,
 * 给注册/重置密码/发验证码这类非幂等请求用。HTTP 错误码不抛异常,由调用方看状态码。
 */
fun createDesktopHttpClient(retryOnFailure: Boolean = true): HttpClient = HttpClient(OkHttp) {
    // Error statuses come back as ordinary responses, so each caller must check the status code
    // itself.
    expectSuccess = false
    engine {
        config {
            // A call that cannot connect within 10 s, or waits over 30 s on a read, fails with an
            // exception.
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            retryOnConnectionFailure(retryOnFailure)
        }
    }
    defaultRequest { header(HttpHeaders.UserAgent, AppUserAgent.value) }
}
