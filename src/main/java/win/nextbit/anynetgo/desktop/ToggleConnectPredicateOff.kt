/*
 * True only for TunnelStatus.Off; this is the condition used when waiting for a disconnect.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.model.TunnelStatus

internal fun isOff(s: TunnelStatus): Boolean = s == TunnelStatus.Off
