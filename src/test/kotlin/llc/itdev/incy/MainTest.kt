/*
 * End-to-end tests start the app's main class in a separate JVM and drive it by typing commands on
 * its stdin. Session owns that child process and matches its merged output; tests pair it with a
 * local VLESS server and HTTP target, check traffic through the SOCKS port and read the helper's
 * state file. Each expect consumes lines up to its match, so earlier output can never satisfy a
 * later expectation.
 */
package llc.itdev.incy

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir

/** The start, run as its own program with typed commands. */
class MainTest {
    /**
     * JUnit gives each test its own directory, so sessions within one test share data while
     * separate tests do not.
     */
    @TempDir
    lateinit var dataDir: File

    private inner class Session : AutoCloseable {
        /**
         * Uses the test's own JVM and classpath; the properties point PlatformPaths' bin dir at
         * stubs/bin and its data dir at dataDir.
         */
        private val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "-Dincy.bin.dir=" + File("stubs/bin").absolutePath, "-Dincy.data.dir=" + dataDir.path, "llc.itdev.incy.MainKt",
        ).redirectErrorStream(true).start()
        private val lines = LinkedBlockingQueue<String>()
        private val input = process.outputStream.bufferedWriter()

        init {
            // A daemon thread drains the child's output into the queue, so the child never blocks
            // on a full pipe and expect can wait with a timeout.
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        }

        fun send(command: String) = input.run { write(command + "\n"); flush() }

        /** The first line from now on that matches [pattern]. */
        fun expect(pattern: String): MatchResult {
            while (true) {
                // Lines that do not match are discarded; 60 s without a new line fails the test.
                val line = lines.poll(60, TimeUnit.SECONDS) ?: fail("no line matching $pattern")
                Regex(pattern).find(line)?.let { return it }
            }
        }

        fun quit() {
            send("quit")
            // quit must end the process within 60 s with exit code 0.
            assertEquals(true, process.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, process.exitValue())
        }

        override fun close() {
            // Runs even after a failed assertion, so no child process outlives the test.
            process.destroyForcibly()
        }
    }

    @Test
    fun `connect, status and disconnect from typed commands`() {
        VlessServer().use { server ->
            HttpTarget().use { http ->
                Session().use { session ->
                    session.expect("^state: DISCONNECTED")
                    session.send("connect")
                    // A bare connect is expected to print its usage line.
                    session.expect("^  connect ADDRESS PORT UUID")
                    session.send("connect 127.0.0.1 ${server.port} ${server.uuid} proxy")
                    session.expect("^state: CONNECTING")
                    session.expect("^state: CONNECTED")
                    assertEquals(200, socksGet(http.url))
                    // Lets elapsed time reach at least 1 s before status, whose line must show
                    // nonzero seconds and byte counts.
                    Thread.sleep(2500)
                    session.send("status")
                    session.expect("elapsed: [1-9]\\d* s, upload: [1-9]\\d* B, download: [1-9]\\d* B")
                    session.send("disconnect")
                    session.expect("^state: DISCONNECTED")
                    session.quit()
                }
            }
        }
    }

    @Test
    fun `profile words reach standalone engines, given xray configs and geo-routed pings`() {
        fun standalone() = helperStateLines().filter { it.startsWith("standalone") }
        VlessServer().use { server ->
            HttpTarget(mapOf("/geoip.dat" to geoip, "/geosite.dat" to ByteArray(0), "/ping" to ByteArray(1))).use { http ->
                Session().use { session ->
                    val head = "127.0.0.1 ${server.port} ${server.uuid}"
                    val outbound = vlessOutbound("proxy", server.port, server.uuid)
                    fun file(name: String, text: String) = File(dataDir, name).apply { writeText(text) }.path
                    // An unknown protocol word is expected to bring back the usage line.
                    session.send("connect $head tun protocol=wireguard")
                    session.expect("^  connect ADDRESS PORT UUID")
                    // AmneziaWG without config= must fail, since the profile then has no raw
                    // configuration.
                    session.send("connect $head tun protocol=AmneziaWG")
                    session.expect("^state: ERROR")
                    Thread.sleep(1000) // a connect while the failed one winds down is dropped by the busy guard
                    session.send("status")
                    session.expect("^state: ERROR, error: AmneziaWG profile has no configuration,")
                    // The protocol word is accepted in lowercase too, as long as config= names a
                    // file.
                    session.send("connect $head tun protocol=amneziawg config=${file("awg.conf", "[Interface]\nAddress = 10.8.0.2/32\n")}")
                    session.expect("^state: CONNECTED")
                    // The helper state must list two standalone lines while connected and none
                    // after disconnect.
                    assertEquals(2, standalone().size)
                    session.send("disconnect")
                    session.expect("^state: DISCONNECTED")
                    assertEquals(emptyList(), standalone())
                    Thread.sleep(1000) // the disconnect's transition too ends after DISCONNECTED

                    val inbound = """{"protocol":"socks","listen":"127.0.0.1","port":10808,"settings":{"udp":true}}"""
                    // The given xray config is used as is; its socks inbound listens on 10808, the
                    // port socksGet uses.
                    session.send("connect $head proxy config=${file("client.json", """{"inbounds":[$inbound],"outbounds":[$outbound]}""")}")
                    session.expect("^state: CONNECTED")
                    assertEquals(200, socksGet(http.url))
                    session.send("disconnect")
                    session.expect("^state: DISCONNECTED")

                    // The subscription's routing JSON names the URLs of the geo files, both served
                    // by this HttpTarget.
                    session.send("sub add geo Geo {\"geoipUrl\":\"${http.base}/geoip.dat\",\"geositeUrl\":\"${http.base}/geosite.dat\"}")
                    val rules = """{"rules":[{"type":"field","ip":["geoip:test"],"outboundTag":"direct"}]}"""
                    val geo = file("geo.json", """{"outbounds":[$outbound,{"tag":"direct","protocol":"freedom"}],"routing":$rules}""")
                    session.send("ping $head proxy_get ${http.url} config=$geo sub=geo")
                    session.expect("^ping: \\d+ ms")
                    // The downloaded file must land under geo/geo in the data dir, byte for byte
                    // as served.
                    assertTrue(File(dataDir, "geo/geo/geoip.dat").readBytes().contentEquals(geoip))
                    session.quit()
                }
            }
        }
    }

    @Test
    fun `subscription and credential commands keep their data across a restart`() {
        val creds = Session().use { session ->
            session.send("sub add a1 First")
            session.send("sub add b2 Second {\"geoipUrl\":\"x\"}")
            session.send("sub status b2 0")
            session.send("sub rename a1 Renamed")
            // Only a1 is listed: b2 was set to status 0, and the rename raised a1's version from 1
            // to 2.
            session.send("sub active")
            session.expect("^a1 \\| Renamed \\| status 1 \\| version 2")
            session.send("sub show b2")
            session.expect("^b2 \\| Second \\| status 0 \\| version 1 \\| routing \\{\"geoipUrl\":\"x\"}")
            session.send("sub rm b2")
            session.send("creds")
            // The credential line is kept for comparison with the second session.
            session.expect("^username: incy_[0-9a-f]{8}, password: [0-9a-f]{32}$").value.also { session.quit() }
        }
        // A fresh process on the same dataDir must still hold a1 but not b2, and the same
        // credentials.
        Session().use { session ->
            session.send("sub list")
            session.expect("^a1 \\| Renamed")
            session.expect("^1 subscriptions")
            session.send("creds")
            assertEquals(creds, session.expect("^username: .*").value)
            session.send("creds rotate")
            // Rotation must produce a different credential line.
            assertNotEquals(creds, session.expect("^username: .*").value)
            session.quit()
        }
    }
}
