/*
 * Serializable node list; every field has a default, so decoded input may omit any of them.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable
data class WireNodeList(
    val nodes: List<WireNode> = emptyList(),
    val autoTag: String? = null,
    val groupTags: List<String> = emptyList(),
    val gateway: String? = null
)
