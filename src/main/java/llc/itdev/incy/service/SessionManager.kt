package llc.itdev.incy.service

import llc.itdev.incy.data.local.PreferencesManager

/** Keeps the running session (config id and start time) in the preferences. */
class SessionManager(private val preferences: PreferencesManager) {
    fun start(configId: String?) = preferences.saveSession(configId, System.currentTimeMillis())

    fun reset() = preferences.clearSession()
}

/** The connectivity-probe hook's server entry. */
object ServerProbe {
    data class Entry(val tag: String, val address: String, val port: Int)
}
