/*
 * Result of choosing a gateway: Ready carries the gateway and branding, and Failed carries a
 * message.
 */
package win.nextbit.anynetgo.shared.presentation

/** 选网关的结果:就绪(网关 + 品牌),或失败([transient] = 稍后可重试)。 */
sealed interface PrepareOutcome {
    data class Failed(val message: String, val transient: Boolean = false) : PrepareOutcome
    data class Ready(val gateway: String, val branding: TenantBranding) : PrepareOutcome
}
