/*
 * Rewrites core JSON configs for probing. split makes one config per server outbound, single moves
 * the selected outbound first, and EndpointPinner swaps a server hostname for its resolved IP. An
 * outbound counts as a server unless its protocol is in a fixed set, and every function reparses
 * its input.
 */
package llc.itdev.incy.service

import java.net.InetAddress
import llc.itdev.incy.core.XrayConfigBuilder
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

/** Turns a config into ping candidates, each routed through one server outbound. */
internal object ConfigSplitter {
    /** As in OutboundTagSelector. */
    private val nonServerProtocols = setOf("freedom", "blackhole", "dns", "loopback", "socks", "http")

    fun convert(config: VLESSConfig): String = XrayConfigBuilder.build(config)

    /** One config per server outbound, without observatories and balancers. */
    fun split(raw: String): List<String> {
        // A config without outbounds yields an empty list, so split returns no configs.
        val outbounds = objects(JSONObject(raw).optJSONArray("outbounds"))
        return outbounds.filter { it.optString("protocol") !in nonServerProtocols }.map { server ->
            val obj = JSONObject(raw)
            obj.remove("observatory")
            obj.remove("burstObservatory")
            val routing = obj.optJSONObject("routing")
            routing?.remove("balancers")
            for (rule in objects(routing?.optJSONArray("rules"))) {
                // A rule that pointed at a balancer now points straight at this server's tag.
                if (rule.remove("balancerTag") != null) rule.put("outboundTag", server.optString("tag"))
            }
            // Other server outbounds are dropped and non-server ones follow this one, e.g.
            // [proxyA, proxyB, freedom] gives [proxyA, freedom] and [proxyB, freedom].
            val rest = outbounds.filter { it !== server && it.optString("protocol") in nonServerProtocols }
            obj.put("outbounds", JSONArray(listOf(server) + rest)).toString()
        }
    }

    /** [raw] with the outbound OutboundTagSelector picks moved first, as the core's default. */
    fun single(raw: String): String {
        val obj = JSONObject(raw)
        // A config without routing is passed an empty routing object.
        val tag = OutboundTagSelector.selectOutboundTag(obj, obj.optJSONObject("routing") ?: JSONObject(), emptyList())
        val outbounds = objects(obj.optJSONArray("outbounds"))
        // With no outbound carrying that tag, the config comes back unchanged apart from
        // reserialization.
        val chosen = outbounds.firstOrNull { it.optString("tag") == tag } ?: return obj.toString()
        return obj.put("outbounds", JSONArray(listOf(chosen) + outbounds.filter { it !== chosen })).toString()
    }
}

object XrayConfigExtensions {
    /** The last config XrayConfigBuilder.buildConfig made. */
    @Volatile
    var xrayConfigBuffer: String? = null
}

object ConfigNormalizer {
    fun normalize(raw: String): String = JSONObject(raw).toString()
}

object EndpointPinner {
    data class Pinned(val config: String, val bypassAddress: String?, val endpointPinned: Boolean)

    /** Resolves [host] once and puts its IP in place of every outbound server address equal to it. */
    fun pin(config: String, host: String): Pinned {
        /**
         * When resolution fails, the config is returned untouched with no bypass address.
         */
        val ip = runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
            ?: return Pinned(config, null, false)
        /**
         * A host that is already an IP literal needs no rewrite but is still reported as the
         * bypass address.
         */
        if (ip == host) return Pinned(config, ip, false)
        val obj = JSONObject(config)
        var pinned = false
        for (outbound in objects(obj.optJSONArray("outbounds"))) {
            val settings = outbound.optJSONObject("settings") ?: continue
            // Entries in both settings.vnext and settings.servers are matched on an exact address.
            val servers = objects(settings.optJSONArray("vnext")) + objects(settings.optJSONArray("servers"))
            for (server in servers.filter { it.optString("address") == host }) {
                server.put("address", ip)
                pinned = true
            }
        }
        return Pinned(if (pinned) obj.toString() else config, ip, pinned)
    }
}

/**
 * A null array gives an empty list, and elements that are not objects are skipped.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
