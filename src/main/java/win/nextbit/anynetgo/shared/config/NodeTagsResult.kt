package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.Serializable

/** 节点标签的显示名:标签 → 当前语言的名称。 */
@Serializable
data class NodeTagsResult(val labels: Map<String, String> = emptyMap())
