package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/** Serializable payload carrying a log line. */
@Serializable
data class LogData(val line: String = "")
