/*
 * Result of the platform-code access check: unreachable, blocked, or allowed with API bases.
 */
package win.nextbit.anynetgo.shared.presentation

/** 平台码准入结果。 */
sealed interface AccessOutcome {
    data class Unreachable(val reason: String) : AccessOutcome
    data class Blocked(val reason: String) : AccessOutcome
    data class Allowed(val apis: List<String>) : AccessOutcome
}
