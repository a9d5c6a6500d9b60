package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.config.SingBoxNode

/** 内核 listnodes 的结果：节点、自动节点与分组。 */
data class NodeListData(
    val nodes: List<SingBoxNode>,
    val autoTag: String?,
    val groupTags: List<String>,
)
