package win.nextbit.anynetgo.shared.config

/** 一个出站节点。 */
data class SingBoxNode(
    val tag: String,
    val type: String,
    val tags: List<String> = emptyList(),
)
