/*
 * Runs a suspend action once after a settle delay, and drops new requests while a delayed job is
 * still active. cancel() bumps a generation counter under the same lock, so a job whose delay has
 * already elapsed skips its action instead of running it.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebouncedLauncher(
    private val scope: CoroutineScope,
    private val settleMs: Long = 3_000,
) {
    private var generation: Long = 0
    private var job: Job? = null

    @Synchronized
    fun cancel() {
        generation++
        job?.cancel()
        job = null
    }

    @Synchronized
    fun scheduleDebounced(action: suspend () -> Unit) {
        if (job?.isActive == true) return

        val startGeneration = generation
        job = scope.launch {
            delay(settleMs)
            if (synchronized(this@DebouncedLauncher) { generation != startGeneration }) {
                // Cancelled during the settle period: skip the action.
                return@launch
            }
            action()
        }
    }
}
