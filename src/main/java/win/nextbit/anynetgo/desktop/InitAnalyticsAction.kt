/*
 * Sets up analytics with the store and app version, then logs an app-open event.
 */
package win.nextbit.anynetgo.desktop

class InitAnalyticsAction(
    private val kv: DesktopKeyValueStore,
) {
    suspend operator fun invoke() {
        DesktopAnalytics.init(kv, APP_VERSION)
        DesktopAnalytics.logAppOpen()
    }
}
