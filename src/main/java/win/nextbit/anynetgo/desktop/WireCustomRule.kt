/*
 * Serializable custom rule with kind, value and policy, each kept as a string.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable data class WireCustomRule(val kind: String, val value: String, val policy: String)
