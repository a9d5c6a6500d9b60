/*
 * Stores a Session's token and subToken as JSON in session.json under the given directory; save,
 * load and clear each catch their own failures, so errors never reach the caller.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.gateway.Session

/** 基于文件的桌面端会话保存（保存令牌） */
class DesktopSessionStore(dir: File) {
    private val file = File(dir, "session.json")

    @Serializable
    private data class Stored(val token: String, val subToken: String)

    fun save(session: Session) {
        runCatching {
            file.writeText(Json.encodeToString(Stored(session.token, session.subToken)))
        }
    }

    /**
     * Returns null when the file is missing, cannot be read or does not decode as Stored.
     */
    fun load(): Session? = runCatching {
        val s = Json.decodeFromString<Stored>(file.readText())
        Session(s.token, s.subToken)
    }.getOrNull()

    fun clear() {
        runCatching { file.delete() }
    }
}
