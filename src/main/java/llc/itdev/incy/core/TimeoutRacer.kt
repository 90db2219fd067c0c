package llc.itdev.incy.core

import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object TimeoutRacer {
    /** Runs [block] for all [items] at once; the first non-null result in time wins, the rest are cancelled. */
    suspend fun <T, R : Any> firstSuccessful(items: List<T>, timeoutSeconds: Int, block: suspend (T, Int) -> R?): R? =
        withTimeoutOrNull(timeoutSeconds * 1000L) {
            channelFlow {
                for (item in items) {
                    launch {
                        // A failure counts as no answer.
                        runCatching { block(item, timeoutSeconds) }.getOrNull()?.let { send(it) }
                    }
                }
            }.firstOrNull()
        }
}
