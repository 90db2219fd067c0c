package llc.itdev.incy.service

import llc.itdev.incy.service.VpnLog.AppLog

interface ProgressReporter {
    fun report(phase: String)
}

/** Logs each phase of [name] with the time since the previous one. */
class ConnectFlow(private val name: String) : ProgressReporter {
    private var last = System.nanoTime()

    override fun report(phase: String) {
        val now = System.nanoTime()
        AppLog.debug("Progress", "$name: $phase took ${(now - last) / 1_000_000} ms")
        last = now
    }
}
