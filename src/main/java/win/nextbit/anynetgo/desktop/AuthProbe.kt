package win.nextbit.anynetgo.desktop

/**
 * Probes the given gateways through the platform backend (Windows helper or
 * the macOS daemon), reporting device revocation to [controller].
 */
suspend fun probeAuthNodes(
    controller: DesktopTunnelController,
    gws: List<String>,
    token: String,
    icmp: Boolean,
): Map<String, Int>? {
    // The handler is looked up when revocation fires; if none is set, revocation is ignored.
    val onRevoked: (reason: String) -> Unit = { reason -> controller.onDeviceRevoked?.invoke(reason) }
    return if (isWindows()) WindowsProbe.run(gws, token, icmp, onRevoked)
    else MacDaemon.probe(gws, token, icmp, onRevoked)
}
