package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import llc.itdev.incy.platform.KillSwitch

/** Runs one connection transition at a time: a new one cancels and joins the previous one. */
class TransitionGuard(private val scope: CoroutineScope) {
    @Volatile
    private var job: Job? = null

    val isBusy: Boolean
        get() = job?.isActive == true

    @Synchronized
    fun run(releaseKillSwitch: Boolean, block: suspend () -> Unit) {
        val previous = job
        job = scope.launch {
            previous?.cancelAndJoin()
            try {
                block()
            } finally {
                if (releaseKillSwitch && KillSwitch.isEngaged()) KillSwitch.release()
            }
        }
    }
}
