/*
 * Measures how long a server takes to answer, either by a bare TCP connect or by an HTTP request
 * through a throwaway core. probe dispatches on the method name on the IO dispatcher and turns
 * every failure except cancellation into null. For proxy methods, throughCore rewrites the config
 * to a single local SOCKS inbound on a free port and starts the core on a temp file. It polls
 * until that port answers, times the request through it, then kills the core and deletes the file
 * on every exit path.
 */
package llc.itdev.incy.core

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.ExecutableChecker
import llc.itdev.incy.platform.PlatformPaths
import org.json.JSONArray
import org.json.JSONObject

object Prober {
    /** Round trip in ms by [method] ("tcp", "proxy_get", "proxy_head", "incy"), or null on failure. */
    suspend fun probe(
        address: String,
        port: Int,
        uuid: String,
        rawConfig: String?,
        timeoutMs: Int,
        userAgent: String,
        method: String,
        candidate: String?,
        url: String,
    ): Int? = withContext(Dispatchers.IO) {
        // Socket and URL timeouts of 0 would mean no timeout.
        if (timeoutMs <= 0) return@withContext null
        try {
            // An unknown method gives null, the same as a failure.
            when (method) {
                "tcp" -> Socket().use { socket ->
                    timed { socket.connect(InetSocketAddress(address, port), timeoutMs) }
                }
                "proxy_get", "proxy_head", "incy" -> {
                    // A caller-built config wins. Otherwise one is built from the address, port
                    // and UUID, and the builder returns any raw config as it is.
                    val config = candidate
                        ?: XrayConfigBuilder.build(VLESSConfig("", "", address, port, uuid, rawConfig = rawConfig))
                    // Only proxy_head sends HEAD; proxy_get and incy both send GET.
                    throughCore(config, timeoutMs, userAgent, if (method == "proxy_head") "HEAD" else "GET", url)
                }
                else -> null
            }
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation isn't turned into a null result.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** Runs [config] in a short-lived core with one SOCKS inbound and sends the request through it. */
    private suspend fun throughCore(
        config: String,
        timeoutMs: Int,
        userAgent: String,
        method: String,
        url: String,
    ): Int? {
        // No core executable means no proxy probe.
        val exe = ExecutableChecker.find() ?: return null
        val obj = JSONObject(config)
        // A config may carry its geo directory under this key. It is removed before the core sees
        // the config, and the shared assets path is used when it is absent.
        val geo = obj.remove("_incyPingGeoDirectory") as? String ?: PlatformPaths.getGeoAssetsPath()
        // api and stats are removed here, and every original inbound is replaced below, so this
        // core opens only the one SOCKS port.
        obj.remove("api")
        obj.remove("stats")
        // Port 0 lets the OS pick a free port, which is released again before the core binds it.
        val socksPort = ServerSocket(0).use { it.localPort }
        obj.put("inbounds", JSONArray().put(JSONObject().put("tag", "socks-in").put("protocol", "socks")
            .put("listen", "127.0.0.1").put("port", socksPort)
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))))
        val file = File.createTempFile("incy-probe", ".json").apply { writeText(obj.toString()) }
        var core: Process? = null
        try {
            core = ProcessBuilder(exe.absolutePath, "run", "-c", file.absolutePath)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["XRAY_LOCATION_ASSET"] = geo }
                .start()
            // The deadline covers only startup. The request then gets its own connect and read
            // timeouts of the same length, so a probe can take roughly three timeouts.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!answers(socksPort)) {
                // Gives null when the core has exited, e.g. on a bad config, or is not listening
                // by the deadline.
                if (!core.isAlive || System.currentTimeMillis() > deadline) return null
                // Polls every 50 ms, and each answers call can itself take up to 200 ms.
                delay(50)
            }
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            // A future, so cancellation doesn't wait for the request: killing the core ends it.
            return CompletableFuture.supplyAsync({
                val connection = URI(url).toURL().openConnection(proxy) as HttpURLConnection
                try {
                    connection.requestMethod = method
                    // Redirects aren't followed, so a 3xx counts as an answer and is timed as one
                    // round trip.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    connection.setRequestProperty("User-Agent", userAgent)
                    var status = 0
                    // responseCode sends the request and reads the status line, so the time covers
                    // connecting through the proxy and the first response.
                    val ms = timed { status = connection.responseCode }
                    // Status 1 through 499 counts as reachable, e.g. 204 or 404. A status of 500
                    // and up gives null, as does -1 for a response with no valid status line.
                    ms.takeIf { status in 1 until 500 }
                } finally {
                    connection.disconnect()
                }
            }, Dispatchers.IO.asExecutor()).await()
        } finally {
            // Runs on success, failure and cancellation alike.
            core?.let(IncyCore::kill)
            file.delete()
        }
    }

    /** True when a listener on the loopback [port] accepts a connection. */
    internal fun answers(port: Int): Boolean = try {
        // Each check allows 200 ms to connect.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
        true
    } catch (e: java.io.IOException) {
        false
    }

    private inline fun timed(block: () -> Unit): Int {
        val start = System.nanoTime()
        block()
        // Integer division truncates, e.g. 1.9 ms becomes 1.
        return ((System.nanoTime() - start) / 1_000_000).toInt()
    }
}
