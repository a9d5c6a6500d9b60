/*
 * Suspends until the deferred completes, then returns true; if the deferred fails, await rethrows
 * instead.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement

private class AckAwaiter(private val deferred: CompletableDeferred<JsonElement>) {
    suspend operator fun invoke(): Boolean {
        deferred.await()
        return true
    }
}
