/*
 * Drives VpnController end to end with binaries from stubs/bin, loopback VLESS and HTTP servers,
 * and the helper state file as the record of helper actions. It covers system proxy, TUN and kill
 * switch setup and teardown, reconnecting, standalone protocols, shutdown, and each way a start
 * can fail. Each test collects every connection state into a list, waits on the state flow for a
 * transition to end, then checks the system through gsettings, network interfaces, ports and
 * helper state lines. Setup and teardown reset the bin dir property and stop everything, because
 * VpnController is one shared object.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.NetworkInterface
import java.nio.file.Files
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.HttpTarget
import llc.itdev.incy.VlessServer
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.core.XrayConfigBuilder
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ConnectionState.CONNECTED
import llc.itdev.incy.domain.model.ConnectionState.DISCONNECTED
import llc.itdev.incy.domain.model.ConnectionState.ERROR
import llc.itdev.incy.domain.model.ConnectionState.RECONNECTING
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.helperState
import llc.itdev.incy.helperStateLines
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.portOpen
import llc.itdev.incy.socksGet

/** The connection jobs through VpnController, on the stand-ins of stubs/bin and a VLESS server on loopback. */
class VpnControllerTest {
    private val stubs = File("stubs/bin").absolutePath
    /**
     * Synchronized because the collector adds from a Default-dispatcher thread while the test
     * thread reads and clears the list.
     */
    private val states = Collections.synchronizedList(mutableListOf<ConnectionState>())
    private val scope = CoroutineScope(Dispatchers.Default)

    @BeforeTest
    fun setUp() {
        System.setProperty("incy.bin.dir", stubs)
        // Each test starts with no recorded helper actions.
        helperState.delete()
        // Collects every state, so a passing state such as RECONNECTING stays visible after the
        // flow moves on.
        scope.launch { VpnController.connectionState.collect { states += it } }
    }

    @AfterTest
    fun tearDown() {
        scope.cancel()
        // Some tests point the bin dir at a temporary copy, so it is reset before shutdown runs.
        System.setProperty("incy.bin.dir", stubs)
        VpnController.shutdown()
    }

    private fun config(server: VlessServer, protocol: ProxyProtocol = ProxyProtocol.VLESS, raw: String? = null) =
        VLESSConfig("s${server.port}", "server ${server.port}", "127.0.0.1", server.port, server.uuid, protocol, raw)

    /**
     * Every test connects with the same fixed positional arguments: stubs in both directory
     * positions, TUN_DNS as the only list entry, and the config's address in the other address
     * positions.
     */
    private fun connect(config: VLESSConfig, mode: ConnectionMode, killSwitch: Boolean = false) = VpnController.connect(
        config, null, mode, true, stubs, null, null, stubs, false, killSwitch,
        listOf(NetworkConstants.TUN_DNS), listOf(config.address), config.address, true,
    )

    /** Waits for the transition to end and returns the state it ended in. */
    private fun settle(vararg ends: ConnectionState = arrayOf(CONNECTED, ERROR)): ConnectionState = runBlocking {
        // Returns as soon as the state is one of the ends, failing after 60 s.
        withTimeout(60_000) { VpnController.connectionState.first { it in ends } }
    }

    private fun disconnect() {
        VpnController.disconnect()
        assertEquals(DISCONNECTED, settle(DISCONNECTED, ERROR))
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 s in all, then asserts a last check, so the
     * failure still shows.
     */
    private fun eventually(check: () -> Boolean) {
        repeat(100) { if (check()) return else Thread.sleep(100) }
        assertTrue(check())
    }

    private fun tunExists() = NetworkInterface.getByName(NetworkConstants.TUN_DEVICE) != null

    /**
     * gsettings prints values as GVariant text, so strings come back in single quotes and numbers
     * without them.
     */
    private fun gsettings(key: String, schema: String = "org.gnome.system.proxy"): String =
        ProcessBuilder("gsettings", "get", schema, key).start().inputStream.bufferedReader().readText().trim()

    /** A bin dir holding only [files] of stubs/bin, and [core] as the xray script when given. */
    private fun binDir(vararg files: String, core: String? = null): String {
        val dir = Files.createTempDirectory("bin").toFile()
        // Copies keep their executable bit, so the controller can still run them from the new dir.
        files.forEach { File(stubs, it).copyTo(File(dir, it)).setExecutable(true) }
        // Written as a shell script, so the core's behavior can be replaced by a few shell lines.
        if (core != null) File(dir, "xray").apply { writeText("#!/bin/sh\n$core\n") }.setExecutable(true)
        return dir.path
    }

    @Test
    fun `system-proxy connect sets the Linux system proxy and disconnect puts it back`() {
        VlessServer().use { server ->
            HttpTarget().use { http ->
                connect(config(server), ConnectionMode.SYSTEM_PROXY)
                assertEquals(CONNECTED, settle())
                assertEquals("'manual'", gsettings("mode"))
                assertEquals("'127.0.0.1'", gsettings("host", "org.gnome.system.proxy.socks"))
                assertEquals("10808", gsettings("port", "org.gnome.system.proxy.socks"))
                assertContains(gsettings("ignore-hosts"), "'127.0.0.1'")
                // A request through the local SOCKS port reaches the HTTP target through the VLESS
                // server.
                assertEquals(200, socksGet(http.url))
                disconnect()
                assertEquals("'none'", gsettings("mode"))
            }
        }
    }

    @Test
    fun `TUN connect with kill switch goes through the helper and disconnect releases everything`() {
        VlessServer().use { server ->
            HttpTarget().use { http ->
                connect(config(server), ConnectionMode.TUN, killSwitch = true)
                // On failure the assertion shows the controller's error message.
                assertEquals(CONNECTED, settle(), VpnController.errorMessage.value)
                assertTrue(tunExists())
                val lines = helperStateLines()
                assertContains(lines, "killswitch 127.0.0.1 ${server.port} true")
                assertContains(lines, "routes ${NetworkConstants.TUN_DEVICE} 8888 100")
                assertContains(lines, "dns ${NetworkConstants.TUN_DNS}")
                assertEquals(200, socksGet(http.url))
                disconnect()
                // Disconnect must undo every helper action: kill switch, routes and DNS.
                assertEquals(emptyList(), helperStateLines())
                assertFalse(tunExists())
                assertFalse(portOpen(NetworkConstants.SOCKS_PORT))
            }
        }
    }

    @Test
    fun `reconnect while connected moves traffic to the new server`() {
        VlessServer().use { second ->
            HttpTarget().use { http ->
                VlessServer().use { first ->
                    connect(config(first), ConnectionMode.PROXY_ONLY)
                    assertEquals(CONNECTED, settle())
                }
                // Cleared so the RECONNECTING check below concerns only this reconnect.
                states.clear()
                val next = config(second)
                VpnController.reconnect(
                    next, XrayConfigBuilder.build(next), ConnectionMode.PROXY_ONLY, true, stubs, null,
                    null, stubs, false, false, listOf(NetworkConstants.TUN_DNS), listOf(next.address), next.address, true,
                )
                assertEquals(CONNECTED, settle())
                assertTrue(RECONNECTING in states)
                assertEquals(200, socksGet(http.url))
                assertNull(VpnController.errorMessage.value)
                assertEquals(next, VpnController.activeConfig.value)
            }
        }
    }

    @Test
    fun `standalone protocol starts through the helper with the uptime counter`() {
        VlessServer().use { server ->
            connect(config(server, ProxyProtocol.AMNEZIAWG, "[Interface]\nAddress = 10.8.0.2/32\n"), ConnectionMode.TUN)
            assertEquals(CONNECTED, settle(), VpnController.errorMessage.value)
            assertTrue(helperStateLines().any { it.startsWith("standalone /var/tmp/incy-xray/standalone-amneziawg.conf") })
            assertContains(helperStateLines(), "standalone-apply ${NetworkConstants.TUN_DEVICE} 127.0.0.1 ${NetworkConstants.TUN_ADDRESS} true")
            // Waits more than a second, so the uptime counter has reached at least 1.
            Thread.sleep(1500)
            assertTrue(VpnController.elapsedSeconds.value!! >= 1)
            disconnect()
            assertTrue(helperStateLines().none { it.startsWith("standalone") })
        }
    }

    @Test
    fun `shutdown leaves nothing behind and resetKillSwitch clears rules of an earlier run`() {
        VlessServer().use { server ->
            connect(config(server), ConnectionMode.TUN, killSwitch = true)
            assertEquals(CONNECTED, settle(), VpnController.errorMessage.value)
            VpnController.shutdown()
            // Checked right after shutdown returns with no waiting, so the state must already be
            // DISCONNECTED.
            assertEquals(DISCONNECTED, VpnController.connectionState.value)
            assertEquals(emptyList(), helperStateLines())
            assertFalse(tunExists())
            assertFalse(portOpen(NetworkConstants.SOCKS_PORT))
        }
        // Leaves a kill switch entry as if from an earlier run that never cleaned up.
        helperState.writeText("killswitch 127.0.0.1 443 false\n")
        assertTrue(VpnController.resetKillSwitch().isSuccess)
        assertEquals(emptyList(), helperStateLines())
    }

    @Test
    fun `a core that cannot start ends in ERROR with nothing running`() {
        VlessServer().use { server ->
            System.setProperty("incy.bin.dir", binDir())
            connect(config(server), ConnectionMode.PROXY_ONLY)
            assertEquals(ERROR, settle())
            assertTrue(VpnController.errorMessage.value!!.startsWith("Failed to start xray: xray not found"))
            assertFalse(portOpen(NetworkConstants.SOCKS_PORT))
        }
    }

    @Test
    fun `a helper that cannot start the core ends in ERROR and releases the kill switch`() {
        VlessServer().use { server ->
            System.setProperty("incy.bin.dir", binDir("incy-helper-linux.sh", core = "echo core is broken\nexit 1"))
            connect(config(server), ConnectionMode.TUN, killSwitch = true)
            assertEquals(ERROR, settle())
            assertContains(VpnController.errorMessage.value!!, "Failed to start xray helper: ")
            assertContains(VpnController.errorMessage.value!!, "core is broken")
            // Polled, because the kill switch may be released after the ERROR state is already
            // set.
            eventually { helperStateLines().none { it.startsWith("killswitch") } && !KillSwitch.isEngaged() }
        }
    }

    @Test
    fun `a kill switch that cannot engage ends in ERROR and starts nothing`() {
        // With the helper script gone from /usr/lib/incy and left out of the bin dir, engaging the
        // kill switch must fail before any core or TUN device starts.
        File("/usr/lib/incy/incy-helper-linux.sh").delete()
        VlessServer().use { server ->
            System.setProperty("incy.bin.dir", binDir("xray"))
            connect(config(server), ConnectionMode.TUN, killSwitch = true)
            assertEquals(ERROR, settle())
            assertTrue(VpnController.errorMessage.value!!.startsWith("Kill switch engage failed: "))
            assertFalse(portOpen(NetworkConstants.SOCKS_PORT))
            assertFalse(tunExists())
            eventually { VpnController.activeConfig.value == null }
        }
    }

    @Test
    fun `a helper core whose SOCKS port never answers ends in ERROR with no core left, on reconnect and connect`() {
        val helperPid = File("/var/tmp/incy-xray/pid")
        // This core keeps running for 600 s without ever opening the SOCKS port.
        val silent = binDir("incy-helper-linux.sh", core = "exec python3 -c 'import time; time.sleep(600)' \"$@\"")
        VlessServer().use { server ->
            connect(config(server), ConnectionMode.PROXY_ONLY)
            assertEquals(CONNECTED, settle())
            Thread.sleep(1000) // a reconnect while the connect's transition winds down is dropped by the busy guard
            // Switched only after the first connect, so only the reconnect uses the silent helper
            // core.
            System.setProperty("incy.bin.dir", silent)
            val next = config(server)
            VpnController.reconnect(
                next, XrayConfigBuilder.build(next), ConnectionMode.TUN, true, stubs, null,
                null, stubs, false, false, listOf(NetworkConstants.TUN_DNS), listOf(next.address), next.address, true,
            )
            assertEquals(ERROR, settle())
            // The error names the SOCKS port, 10808.
            assertEquals("xray SOCKS5 proxy not responding on port 10808", VpnController.errorMessage.value)
            assertFalse(IncyCore.isRunning())
            // A failed helper start must also remove the helper's pid file.
            assertFalse(helperPid.exists())
            Thread.sleep(1000)
            connect(config(server), ConnectionMode.TUN)
            assertEquals(ERROR, settle(ERROR))
            // Connect with the silent core fails as well, with a message starting "Xray ", and
            // again leaves no core and no pid file.
            assertTrue(VpnController.errorMessage.value!!.startsWith("Xray "))
            assertFalse(IncyCore.isRunning())
            assertFalse(helperPid.exists())
        }
    }
}
