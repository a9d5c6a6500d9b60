/*
 * Matches either settled state, On or Off, and skips any other status in between.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.model.TunnelStatus

internal fun isOnOrOff(s: TunnelStatus): Boolean = s == TunnelStatus.On || s == TunnelStatus.Off
