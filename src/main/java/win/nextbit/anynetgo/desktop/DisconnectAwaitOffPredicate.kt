/*
 * Predicate that accepts a tunnel status only when it equals Off.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.model.TunnelStatus

private class DisconnectAwaitOffPredicate {
    suspend operator fun invoke(it: TunnelStatus): Boolean {
        return it == TunnelStatus.Off
    }
}
