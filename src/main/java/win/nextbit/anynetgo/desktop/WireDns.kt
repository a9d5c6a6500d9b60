/*
 * Serializable DNS settings; only forceDoh is optional, and it decodes to null when absent.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable data class WireDns(
    val forceDoh: String? = null, val foreignPreset: String, val foreignCustom: String,
    val domesticSystem: Boolean, val domesticInput: String,
)
