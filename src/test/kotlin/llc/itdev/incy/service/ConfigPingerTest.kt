/*
 * Tests ConfigPinger with real repositories on a SQLite file and preferences in a temp directory,
 * stub binaries and loopback servers. It covers plain TCP timing and proxied requests through a
 * short-lived core. It also covers splitting a balanced config into one candidate per server and
 * handing a subscription's downloaded geo files to the core.
 */
package llc.itdev.incy.service

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.net.ServerSocket
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.HttpTarget
import llc.itdev.incy.VlessServer
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.repository.GeoRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.freePort
import llc.itdev.incy.geoip
import llc.itdev.incy.vlessOutbound
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir

/** ConfigPinger with its real repositories, the core of stubs/bin and servers on loopback. */
class ConfigPingerTest {
    @TempDir
    lateinit var dir: File

    private val store by lazy {
        SubscriptionLocalDataSource(IncyDatabase(JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "db").path, Properties(), IncyDatabase.Schema)))
    }
    private val pinger by lazy {
        ConfigPinger(GeoRepository(store, dir), SubscriptionRepository(store), PreferencesManager(File(dir, "prefs")))
    }

    /**
     * The fixed default uuid is not a VlessServer's own, so a config built without server.uuid is
     * refused by the server.
     */
    private fun vless(port: Int, uuid: String = "00000000-0000-4000-8000-000000000000", raw: String? = null, sub: String? = null) =
        VLESSConfig("c", "c", "127.0.0.1", port, uuid, rawConfig = raw, subscriptionId = sub)

    private fun raw(outbounds: String, routing: String = """{"rules":[]}""", extra: String = "") =
        """{"inbounds":[],"outbounds":[$outbounds],"routing":$routing$extra}"""

    /**
     * Asserts that no child process of the test whose command line contains "run -c" remains once
     * the pings are done.
     */
    private fun noCoreLeft() =
        assertTrue(ProcessHandle.current().descendants().noneMatch { "run -c" in it.info().commandLine().orElse("") })

    @Test
    fun `tcp gives the milliseconds of a connect, null for a closed port`() = runBlocking {
        // ServerSocket(0) listens on a free port, so the connect succeeds and yields a time.
        ServerSocket(0).use { assertNotNull(pinger.pingConfig(vless(it.localPort), "tcp", 2000, "")) }
        assertNull(pinger.pingConfig(vless(freePort()), "tcp", 2000, ""))
    }

    @Test
    fun `proxy methods carry the request through a short-lived core`() = runBlocking {
        VlessServer().use { server ->
            HttpTarget().use { http ->
                for (method in listOf("proxy_get", "proxy_head", "incy")) {
                    assertNotNull(pinger.pingConfig(vless(server.port, server.uuid), method, 5000, http.url, "incy-agent"))
                }
                // proxy_get and incy both send GET, and proxy_head sends HEAD, all with the agent
                // passed in.
                assertEquals(listOf("GET incy-agent", "HEAD incy-agent", "GET incy-agent"), http.seen)
                // With the default uuid the server refuses the client, so the ping gives null.
                assertNull(pinger.pingConfig(vless(server.port), "proxy_get", 3000, http.url))
                noCoreLeft()
            }
        }
    }

    @Test
    fun `a balanced config races one candidate per server, a plain one goes through the selected outbound`() = runBlocking {
        VlessServer().use { server ->
            HttpTarget().use { http ->
                val balanced = raw(
                    vlessOutbound("dead", freePort(), server.uuid) + "," + vlessOutbound("live", server.port, server.uuid),
                    """{"balancers":[{"tag":"b","selector":["dead","live"]}],"rules":[{"type":"field","network":"tcp","balancerTag":"b"}]}""",
                    ""","observatory":{"subjectSelector":["dead","live"]}""",
                )
                // The balancer selects dead and live, so expansion yields one candidate config for
                // each.
                assertEquals(2, pinger.expandConfigs(vless(server.port, raw = balanced)).size)
                // Succeeds because one of the raced candidates, the live outbound, reaches the
                // server.
                assertNotNull(pinger.pingConfig(vless(server.port, raw = balanced), "proxy_get", 5000, http.url))
                val direct = """{"tag":"direct","protocol":"freedom"}"""
                val viaDead = raw(direct + "," + vlessOutbound("proxy", freePort(), server.uuid))
                // Gives null, so the ping goes through the VLESS outbound to the closed port and
                // not through the freedom outbound listed first.
                assertNull(pinger.pingConfig(vless(server.port, raw = viaDead), "proxy_get", 3000, http.url))
            }
        }
    }

    @Test
    fun `geo rules get the subscription's downloaded geo files as the core's asset directory`() = runBlocking {
        VlessServer().use { server ->
            HttpTarget(mapOf("/geoip.dat" to geoip, "/geosite.dat" to ByteArray(0), "/ping" to ByteArray(1))).use { http ->
                val routing = """{"geoipUrl":"${http.base}/geoip.dat","geositeUrl":"${http.base}/geosite.dat"}"""
                store.insert(Subscription("geo", "geo", routing, 1, 1, "", ""))
                // Same routing, but its geoip URL names a path the target does not serve.
                store.insert(Subscription("broken", "broken", routing.replace("geoip.dat", "missing.dat"), 1, 1, "", ""))
                val config = raw(
                    vlessOutbound("proxy", server.port, server.uuid) + """,{"tag":"direct","protocol":"freedom"}""",
                    """{"rules":[{"type":"field","ip":["geoip:test"],"outboundTag":"direct"}]}""",
                )
                val candidate = JSONObject(pinger.expandConfigs(vless(server.port, raw = config, sub = "geo")).single())
                // The candidate names geo/<subscription id> under the temp dir as its geo
                // directory, and the geoip file has been downloaded there byte for byte.
                assertEquals(File(dir, "geo/geo").canonicalPath, candidate.getString("_incyPingGeoDirectory"))
                assertTrue(File(dir, "geo/geo/geoip.dat").readBytes().contentEquals(geoip))
                assertNotNull(pinger.pingConfig(vless(server.port, raw = config, sub = "geo"), "proxy_get", 5000, http.url))
                // The download for the broken subscription fails, so the ping gives null.
                assertNull(pinger.pingConfig(vless(server.port, raw = config, sub = "broken"), "proxy_get", 5000, http.url))
            }
        }
    }
}
