/*
 * Awaits the deferred and wraps its value or any thrown exception, cancellation included, in a
 * Result rather than throwing.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement

private class DeferredAwaiter(private val deferred: CompletableDeferred<JsonElement>) {
    suspend operator fun invoke(): Result<JsonElement> {
        return runCatching { deferred.await() }
    }
}
