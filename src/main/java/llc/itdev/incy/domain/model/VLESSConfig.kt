/*
 * Plain domain types: a proxy profile with its server endpoint, optional raw engine config and
 * owning subscription id, the protocol, mode and state enums, traffic counters and a subscription
 * record.
 */
package llc.itdev.incy.domain.model

/**
 * When rawConfig is null, LinuxEscalator.startStandalone fails with the protocol's display name in
 * the message.
 */
data class VLESSConfig(
    val id: String,
    val displayName: String,
    val address: String,
    val port: Int,
    val uuid: String,
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val rawConfig: String? = null,
    val subscriptionId: String? = null,
)

enum class ProxyProtocol(val displayName: String) {
    VLESS("VLESS"),
    AMNEZIAWG("AmneziaWG"),
    SSTP("SSTP"),
    OPENCONNECT("OpenConnect"),
}

enum class ConnectionMode { TUN, SYSTEM_PROXY, PROXY_ONLY }

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RECONNECTING, ERROR }

data class TrafficStats(val uploadBytes: Long = 0, val downloadBytes: Long = 0)

data class Subscription(
    val id: String,
    val name: String,
    val routingConfig: String?,
    val status: Int,
    val version: Long,
    val createdAt: String,
    val updatedAt: String,
)
