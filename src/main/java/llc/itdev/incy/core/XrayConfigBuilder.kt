/*
 * Produces the JSON the xray core runs. build turns a VLESSConfig into a client config with a
 * local SOCKS inbound and a dokodemo-door API inbound routed to the stats service. Its outbounds
 * are VLESS tagged proxy and freedom tagged direct. A profile carrying raw JSON is passed through
 * untouched instead. buildConfig adds or removes the TUN inbound on any such JSON and also stores
 * the result in XrayConfigExtensions.xrayConfigBuffer.
 */
package llc.itdev.incy.core

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.service.XrayConfigExtensions
import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {
    /** Client config: SOCKS in, VLESS out, stats over the API inbound. A raw config is returned as it is. */
    fun build(config: VLESSConfig): String {
        // A raw config skips everything below, so it gets no SOCKS, API or stats setup unless it
        // has its own.
        config.rawConfig?.let { return it }
        val user = JSONObject().put("id", config.uuid).put("encryption", "none")
        val server = JSONObject().put("address", config.address).put("port", config.port)
            .put("users", JSONArray().put(user))
        val socks = JSONObject().put("tag", "socks-in").put("protocol", "socks")
            .put("listen", "127.0.0.1").put("port", NetworkConstants.SOCKS_PORT)
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        val api = JSONObject().put("tag", "api").put("protocol", "dokodemo-door")
            .put("listen", "127.0.0.1").put("port", NetworkConstants.API_PORT)
            .put("settings", JSONObject().put("address", "127.0.0.1"))
        // Sends traffic arriving on the API inbound to the API handler, which is how statsquery
        // reaches StatsService on API_PORT.
        val apiRule = JSONObject().put("type", "field").put("inboundTag", JSONArray().put("api"))
            .put("outboundTag", "api")
        // proxy is the first outbound, so traffic matching no rule goes through the VLESS server.
        // The policy flags create the per-inbound uplink and downlink counters that
        // parseTrafficStats reads.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(socks).put(api))
            .put("api", JSONObject().put("tag", "api").put("services", JSONArray().put("StatsService")))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system",
                JSONObject().put("statsInboundUplink", true).put("statsInboundDownlink", true)))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "proxy").put("protocol", "vless")
                    .put("settings", JSONObject().put("vnext", JSONArray().put(server))))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
            .put("routing", JSONObject().put("rules", JSONArray().put(apiRule)))
            .toString()
    }

    /** [json] with exactly one TUN inbound when [tun], else none; also kept in xrayConfigBuffer. */
    fun buildConfig(json: String, tun: Boolean): String {
        val obj = JSONObject(json)
        // A config without inbounds is treated as an empty list.
        val old = obj.optJSONArray("inbounds") ?: JSONArray()
        // Drops existing TUN inbounds first, so repeated calls never stack them; entries that
        // aren't objects are kept.
        val inbounds = JSONArray((0 until old.length()).map { old.get(it) }
            .filter { (it as? JSONObject)?.optString("protocol") != "tun" })
        if (tun) {
            // The device gets a /30 around TUN_ADDRESS and maps DNS to TUN_DNS, the same server
            // Main passes to connect.
            val settings = JSONObject().put("name", NetworkConstants.TUN_DEVICE)
                .put("mapDns", JSONObject().put("address", NetworkConstants.TUN_DNS))
                .put("address", JSONArray().put("${NetworkConstants.TUN_ADDRESS}/30"))
            inbounds.put(JSONObject().put("protocol", "tun").put("tag", "tun-in").put("settings", settings))
        }
        // The buffer holds the last config built here.
        return obj.put("inbounds", inbounds).toString().also { XrayConfigExtensions.xrayConfigBuffer = it }
    }
}
