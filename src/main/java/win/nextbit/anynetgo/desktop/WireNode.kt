/*
 * Serializable node record; only tags may be left out of the input, and it then defaults to an
 * empty list.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable data class WireNode(
    val tag: String,
    val type: String,
    val tags: List<String> = emptyList(),
)
