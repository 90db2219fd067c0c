/*
 * Drives ProxyController through fakes that count helper installs and record each networksetup
 * command. Enable lists the network services and sets and turns on the SOCKS proxy of each enabled
 * one; disable turns each one off again.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertEquals

class ProxyControllerTest {
    private val commands = mutableListOf<String>()
    private var helperInstalls = 0
    /**
     * The fake listing has a header line and marks Bluetooth PAN disabled with an asterisk, so
     * only Wi-Fi and USB LAN may get proxy commands.
     */
    private val controller = ProxyController(
        ensureHelper = { helperInstalls++ },
        isHelperInstalled = { helperInstalls > 0 },
        runCommand = { command ->
            commands += command.joinToString(" ")
            if ("-listallnetworkservices" in command) {
                "An asterisk (*) denotes that a network service is disabled.\nWi-Fi\n*Bluetooth PAN\nUSB LAN\n"
            } else {
                ""
            }
        },
    )

    @Test
    fun `enable installs the helper once and sets the SOCKS proxy of each enabled service, disable turns it off`() {
        controller.enable(10808)
        // The second enable finds the helper installed, so the install count stays at 1; take(5)
        // checks only the commands of the first enable.
        controller.enable(10808)
        assertEquals(1, helperInstalls)
        assertEquals(
            listOf(
                "networksetup -listallnetworkservices",
                "networksetup -setsocksfirewallproxy Wi-Fi 127.0.0.1 10808",
                "networksetup -setsocksfirewallproxystate Wi-Fi on",
                "networksetup -setsocksfirewallproxy USB LAN 127.0.0.1 10808",
                "networksetup -setsocksfirewallproxystate USB LAN on",
            ),
            commands.take(5),
        )
        commands.clear()
        // Disable lists the services again and turns the proxy state off, without setting the
        // address.
        controller.disable()
        assertEquals(
            listOf(
                "networksetup -listallnetworkservices",
                "networksetup -setsocksfirewallproxystate Wi-Fi off",
                "networksetup -setsocksfirewallproxystate USB LAN off",
            ),
            commands,
        )
    }
}
