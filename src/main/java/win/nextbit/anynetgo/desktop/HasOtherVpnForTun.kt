package win.nextbit.anynetgo.desktop

/**
 * True if [ForeignVpnCheck] reports that another interface has taken over the
 * default route.
 */
internal suspend fun hasOtherVpnForTun(): Boolean = ForeignVpnCheck.hijackingDefaultRoute()
