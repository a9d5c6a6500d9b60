package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/** 内核的状态推送：connecting / connected / stopping / off。 */
@Serializable
data class StatusEvent(val status: String, val degraded: Boolean = false)
