/*
 * Checks whether a host is reachable from the desktop by building a fresh OkHttp-backed client for
 * each call and passing it to SiteReachability.probe. The proxy port is read again on every probe,
 * and a null port means a direct connection. The client is closed after each probe, including when
 * it throws.
 */
package win.nextbit.anynetgo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import win.nextbit.anynetgo.shared.net.SiteProber
import win.nextbit.anynetgo.shared.net.SiteReachability

/**
 * Пробер сайта через OkHttp engine: с HTTP-прокси на локальный порт
 * (127.0.0.1:<port>) или напрямую, если порт не задан.
 */
class DesktopSiteProber(
    private val viaProxyPort: () -> Int? = { null }
) : SiteProber {

    override suspend fun probe(host: String): SiteReachability.Outcome = withContext(Dispatchers.IO) {
        val port = viaProxyPort()
        val client = HttpClient(OkHttp) {
            // Redirects are not followed and non-2xx statuses do not throw, so SiteReachability
            // sees the raw response.
            followRedirects = false
            expectSuccess = false
            engine {
                config {
                    connectTimeout(5, TimeUnit.SECONDS)
                    readTimeout(5, TimeUnit.SECONDS)
                    // The call timeout caps the whole attempt at five seconds, and retries are
                    // disabled.
                    callTimeout(5, TimeUnit.SECONDS)
                    retryOnConnectionFailure(false)
                    if (port != null) {
                        proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port)))
                    }
                }
            }
        }
        try {
            SiteReachability.probe(client, host)
        } finally {
            client.close()
        }
    }
}
