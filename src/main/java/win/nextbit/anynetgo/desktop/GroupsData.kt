package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/** 分组持久化结构：{ "groups": { ... }, "latencies": { ...: ms } }。 */
@Serializable
data class GroupsData(
    val groups: Map<String, String> = emptyMap(),
    val latencies: Map<String, Int> = emptyMap(),
)
