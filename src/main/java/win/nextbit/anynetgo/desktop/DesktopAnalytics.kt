package win.nextbit.anynetgo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import win.nextbit.anynetgo.shared.store.KeyValueStore
import java.util.UUID

/**
 * Минимальный аналитический клиент для Desktop (Windows / macOS).
 *
 * Параметры GA4:
 *   MEASUREMENT_ID  — из GA4 → Admin → Data Streams
 *   API_SECRET      — из GA4 → Admin → Data Streams → Measurement Protocol API secrets
 *
 */
object DesktopAnalytics {

    /** GA4 Measurement ID (начинается с G-). Пусто = аналитика выключена. */
    private const val MEASUREMENT_ID = "YOUR_MEASUREMENT_ID"

    /** Measurement Protocol API Secret. */
    private const val API_SECRET = "YOUR_API_SECRET"

    /**
     * Analytics sends nothing unless both the measurement ID and the API secret are non-blank.
     */
    private val isEnabled: Boolean get() = MEASUREMENT_ID.isNotBlank() && API_SECRET.isNotBlank()

    /** 系统属性 anynetgo.analytics 可改指其它地址(本机运行与测试指向 stubs/ 的替身)。 */
    private val ENDPOINT = System.getProperty("anynetgo.analytics") ?: "https://www.google-analytics.com/mp/collect"
    private const val CLIENT_ID_KEY = "analytics_client_id"

    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later events still launch;
     * sends run on the IO dispatcher, off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created lazily, on the first send rather than when the object loads.
     */
    private val http: HttpClient by lazy { createDesktopHttpClient() }

    private var clientId: String = ""
    private var platform: String = "desktop"
    private var appVersion: String = ""
    /** One session per app run: the time this object loaded, in milliseconds. */
    private val sessionId = System.currentTimeMillis().toString()

    /** Инициализировать: сохранить или восстановить anonymous client_id. */
    fun init(kv: KeyValueStore, appVersion: String) {
        // Any failure here leaves clientId blank, which makes logEvent drop every event.
        runCatching {
            DesktopAnalytics.appVersion = appVersion
            platform = if (isMacOS()) "macos" else if (isWindows()) "windows" else "desktop"
            // A stored id is reused, so the install reports the same client_id across launches; a
            // new UUID is stored only when none exists.
            clientId = kv.getString(CLIENT_ID_KEY) ?: run {
                val id = UUID.randomUUID().toString()
                kv.putString(CLIENT_ID_KEY, id)
                id
            }
        }
    }

    /** Отправить app_open — вызывать один раз при запуске. */
    @Volatile private var openSent = false
    fun logAppOpen() {
        // After the first call the flag makes later calls return without sending.
        if (openSent) return
        openSent = true
        logEvent("app_open")
    }

    /**
     * Отправить произвольное событие.
     * @param name   Название события (snake_case, напр. "vpn_connected")
     * @param params Дополнительные параметры
     */
    fun logEvent(name: String, params: Map<String, String> = emptyMap()) {
        // Events logged before init, or after it failed, are dropped, not queued.
        if (!isEnabled || clientId.isBlank()) return
        scope.launch {
            // Errors while building or posting are swallowed, and the event is not retried.
            runCatching {
                val payload = buildJsonObject {
                    put("client_id", clientId)
                    putJsonArray("events") {
                        addJsonObject {
                            put("name", name)
                            putJsonObject("params") {
                                put("platform", platform)
                                put("app_version", appVersion)
                                put("engagement_time_msec", "1")
                                put("session_id", sessionId)
                                // Caller params are put after the defaults, so a key such as
                                // "platform" replaces the default value.
                                params.forEach { (k, v) -> put(k, v) }
                            }
                        }
                    }
                }
                http.post("$ENDPOINT?measurement_id=$MEASUREMENT_ID&api_secret=$API_SECRET") {
                    contentType(ContentType.Application.Json)
                    setBody(Json.encodeToString(JsonObject.serializer(), payload))
                }
            }
        }
    }
}
