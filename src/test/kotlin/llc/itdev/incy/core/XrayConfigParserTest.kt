/*
 * Checks that XrayConfigParser sums uplink and downlink traffic only over the chosen inbound tags.
 * It also checks which inbound tags it reads from a built config: tun-in counts only when asked
 * for and present, and api never counts.
 */
package llc.itdev.incy.core

import kotlin.test.Test
import kotlin.test.assertEquals
import llc.itdev.incy.domain.model.VLESSConfig

class XrayConfigParserTest {
    @Test
    fun trafficSumsOnlyGivenInbounds() {
        // Values come as numbers or numeric strings, and one entry has no value at all, which adds
        // nothing; the api inbound and the outbound entry must be left out of every sum.
        val text = """{"stat":[
            {"name":"inbound>>>socks-in>>>traffic>>>uplink","value":100},
            {"name":"inbound>>>socks-in>>>traffic>>>downlink","value":"200"},
            {"name":"inbound>>>tun-in>>>traffic>>>uplink","value":10},
            {"name":"inbound>>>tun-in>>>traffic>>>downlink"},
            {"name":"inbound>>>api>>>traffic>>>uplink","value":5000},
            {"name":"outbound>>>proxy>>>traffic>>>downlink","value":7000}]}"""
        assertEquals(100L to 200L, XrayConfigParser.parseTrafficStats(text, setOf("socks-in")))
        assertEquals(110L to 200L, XrayConfigParser.parseTrafficStats(text, setOf("socks-in", "tun-in")))
        // An empty tag set sums every inbound except api: uplink 100 + 10 = 110, and downlink 200
        // with tun-in adding nothing.
        assertEquals(110L to 200L, XrayConfigParser.parseTrafficStats(text, emptySet()))
    }

    @Test
    fun tagsOfBuiltConfigLeaveOutApiAndTunUnlessTun() {
        val plain = XrayConfigBuilder.build(VLESSConfig("1", "s", "127.0.0.1", 443, "u"))
        // Applying buildConfig with true twice must still yield a single tun-in tag next to
        // socks-in.
        val tun = XrayConfigBuilder.buildConfig(XrayConfigBuilder.buildConfig(plain, true), true)
        assertEquals(setOf("socks-in", "tun-in"), XrayConfigParser.inboundTags(tun, true))
        assertEquals(setOf("socks-in"), XrayConfigParser.inboundTags(tun, false))
        // buildConfig with false takes tun-in out again, so asking for TUN tags finds only
        // socks-in.
        assertEquals(setOf("socks-in"), XrayConfigParser.inboundTags(XrayConfigBuilder.buildConfig(tun, false), true))
    }
}
