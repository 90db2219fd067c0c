/*
 * Drives the VPN client from standard input. main builds the database, preferences, pinger and
 * credential provider over the data directory, then starts two coroutines that echo
 * VpnController's connection state and error changes. It then reads lines until end of input or
 * quit, splits each on whitespace and hands it to command. command parses a server profile through
 * vless for connect, reconnect and ping, and passes sub lines to subCommand. A false result prints
 * the usage text, while an exception prints its message and counts as handled; VpnController is
 * initialized before the first command and shut down before exit.
 */
package llc.itdev.incy

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.time.Instant
import java.util.Properties
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.core.XrayConfigBuilder
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.repository.GeoRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.ExecutableChecker
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.service.ConfigPinger
import llc.itdev.incy.service.Socks5CredentialProvider
import llc.itdev.incy.service.VpnController

/**
 * Maps the optional mode word of connect and reconnect; a word not in this map makes the command
 * return false and print usage.
 */
private val modes = mapOf("proxy" to ConnectionMode.PROXY_ONLY, "system" to ConnectionMode.SYSTEM_PROXY, "tun" to ConnectionMode.TUN)

private const val USAGE = """commands:
  connect ADDRESS PORT UUID [proxy|system|tun] [killswitch]
  reconnect ADDRESS PORT UUID [proxy|system|tun]
  disconnect | status | reset-killswitch | quit
  ping ADDRESS PORT UUID [tcp|proxy_get|proxy_head|incy] [URL]
  after the UUID of connect, reconnect and ping: [protocol=vless|amneziawg|sstp|openconnect] [config=FILE] [sub=ID]
  sub add ID NAME [ROUTING_JSON] | sub list | sub active | sub show ID | sub rename ID NAME | sub status ID N | sub rm ID
  creds | creds rotate"""

/** Reads commands from standard input, one a line, and runs each through the real classes. */
fun main() {
    // The database file and the preferences file both live in this directory, and GeoRepository
    // keeps its geo files under it too.
    val dataDir = PlatformPaths.getDataDir()
    val database = IncyDatabase(JdbcSqliteDriver("jdbc:sqlite:" + File(dataDir, "incy.db").path, Properties(), IncyDatabase.Schema))
    val preferences = PreferencesManager(File(dataDir, "preferences.properties"))
    val subscriptions = SubscriptionLocalDataSource(database)
    val pinger = ConfigPinger(GeoRepository(subscriptions, dataDir), SubscriptionRepository(subscriptions), preferences)
    val credentials = Socks5CredentialProvider(preferences)
    // Runs before the collectors start and before the first command is read.
    VpnController.initialize(preferences)

    val scope = CoroutineScope(Dispatchers.Default)
    // Prints every state the flow emits, the current one included, from a Default-dispatcher
    // thread, so these lines can interleave with command output.
    scope.launch { VpnController.connectionState.collect { println("state: $it") } }
    // drop(1) skips the value current at subscription, so only later changes print; a null error
    // prints as none.
    scope.launch { VpnController.errorMessage.drop(1).collect { println("error: ${it ?: "none"}") } }

    while (true) {
        // readLine gives null at end of input, which leaves the loop; e.g. "  ping  a  443 u "
        // becomes [ping, a, 443, u].
        val args = readLine()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: break
        // A blank line splits to one empty word, which the filter removes, so it is skipped
        // without printing usage.
        if (args.isEmpty()) continue
        if (args[0] == "quit") break
        // runBlocking makes each command finish before the next line is read. Any exception, such
        // as a missing config= file or a database error, is printed and treated as handled, so
        // usage isn't shown.
        val done = runCatching { runBlocking { command(args, subscriptions, pinger, credentials) } }
            .getOrElse { println("failed: ${it.message}"); true }
        // Usage appears only when command or subCommand returned false.
        if (!done) println(USAGE)
    }
    // quit and end of input both reach here; exitProcess ends the JVM and with it the collector
    // coroutines.
    VpnController.shutdown()
    exitProcess(0)
}

/**
 * Prefixes of the key=value words that vless takes out of the positional arguments.
 */
private val profileWords = listOf("protocol=", "config=", "sub=")

/** The profile of ADDRESS PORT UUID and the protocol=, config= and sub= words after it, and the other words. */
private fun vless(all: List<String>): Pair<VLESSConfig, List<String>>? {
    // Only words from index 4 on can be profile words, so the command, ADDRESS, PORT and UUID are
    // never taken; e.g. [connect, h, 443, u, sub=s1, tun] gives words [sub=s1] and rest [tun].
    val (words, rest) = all.drop(4).partition { word -> profileWords.any(word::startsWith) }
    // Keeps the positions callers read, with mode or method at 4 and the next word at 5, wherever
    // the profile words appeared.
    val args = all.take(4) + rest
    // A repeated key keeps its last value, and substringAfter takes everything after the first
    // '=', so config=a=b gives a=b.
    val given = words.associate { it.substringBefore('=') to it.substringAfter('=') }
    // A missing or non-numeric PORT, or a missing UUID, makes vless return null, which the callers
    // turn into usage.
    val port = args.getOrNull(2)?.toIntOrNull() ?: return null
    val uuid = args.getOrNull(3) ?: return null
    // The inner return leaves vless itself, so an unknown protocol name fails the whole command;
    // matching ignores case, so protocol=VLESS equals protocol=vless.
    val protocol = given["protocol"]?.let { name -> ProxyProtocol.entries.find { it.name.equals(name, true) } ?: return null }
    // id and displayName are both ADDRESS:PORT. A config= file is read whole here, so an
    // unreadable file throws and main prints it as failed.
    return VLESSConfig(
        id = "${args[1]}:$port", displayName = "${args[1]}:$port", address = args[1], port = port, uuid = uuid,
        protocol = protocol ?: ProxyProtocol.VLESS, rawConfig = given["config"]?.let { File(it).readText() }, subscriptionId = given["sub"],
    ) to args
}

/** Runs one command; false when its arguments are missing or wrong. */
private suspend fun command(
    args: List<String>,
    subscriptions: SubscriptionLocalDataSource,
    pinger: ConfigPinger,
    credentials: Socks5CredentialProvider,
): Boolean {
    // One timestamp per command, which subCommand uses for createdAt and updatedAt.
    val now = Instant.now().toString()
    when (args[0]) {
        "connect", "reconnect" -> {
            val (config, words) = vless(args) ?: return false
            // Defaults to proxy when no word follows the UUID.
            val mode = modes[words.getOrElse(4) { "proxy" }] ?: return false
            // Only connect accepts a sixth word, and only the word killswitch; any other word, or
            // any sixth word for reconnect, returns false.
            val killSwitch = words.getOrNull(5)?.let { if (it == "killswitch" && args[0] == "connect") true else return false } ?: false
            // Rejects anything beyond the mode and killswitch positions.
            if (words.size > 6) return false
            val binDir = PlatformPaths.getBinDir().path
            // Null when no core executable is found; the argument below then falls back to the bin
            // directory path.
            val core = ExecutableChecker.find()?.path
            val dns = listOf(NetworkConstants.TUN_DNS)
            if (args[0] == "connect") {
                // connect gets null where reconnect is handed a config built by XrayConfigBuilder,
                // and the server address is passed both as a one-item list and on its own.
                VpnController.connect(
                    config, null, mode, true, binDir, core, null, core ?: binDir, false, killSwitch,
                    dns, listOf(config.address), config.address, true,
                )
            } else {
                VpnController.reconnect(
                    config, XrayConfigBuilder.build(config), mode, true, binDir, core, null, core ?: binDir, false, false,
                    dns, listOf(config.address), config.address, true,
                )
            }
        }
        "disconnect" -> VpnController.disconnect()
        "status" -> {
            // Reads the current values once; nothing waits for updates.
            val traffic = VpnController.trafficStats.value
            // A null elapsed time prints as 0 s.
            println(
                "state: ${VpnController.connectionState.value}, error: ${VpnController.errorMessage.value ?: "none"}, " +
                    "elapsed: ${VpnController.elapsedSeconds.value ?: 0} s, " +
                    "upload: ${traffic.uploadBytes} B, download: ${traffic.downloadBytes} B",
            )
        }
        "reset-killswitch" -> println(if (VpnController.resetKillSwitch().isSuccess) "kill switch released" else "kill switch reset failed")
        "ping" -> {
            val (config, words) = vless(args) ?: return false
            // Defaults to a TCP probe; the accepted names are the same four Prober.probe handles.
            val method = words.getOrElse(4) { "tcp" }
            if (method !in listOf("tcp", "proxy_get", "proxy_head", "incy")) return false
            // The timeout is 5000 ms, and an optional sixth word replaces the default test URL.
            val ms = pinger.pingConfig(config, method, 5000, words.getOrElse(5) { "https://www.gstatic.com/generate_204" })
            println(if (ms != null) "ping: $ms ms" else "ping: failed")
        }
        "sub" -> return subCommand(args.drop(1), subscriptions, now)
        "creds" -> {
            // Any second word other than rotate returns false and prints usage.
            val pair = when (args.getOrNull(1)) {
                null -> credentials.loadOrCreateCredentials()
                "rotate" -> credentials.getCredentials()
                else -> return false
            }
            println("username: ${pair.first}, password: ${pair.second}")
        }
        else -> return false
    }
    // Reached by every branch that didn't return early, including a failed ping.
    return true
}

/**
 * Handles the words after sub: args[0] is the action and args[1] the ID where one is needed. A
 * missing or malformed word returns false, and a new row gets now as both its created and updated
 * time.
 */
private suspend fun subCommand(args: List<String>, subscriptions: SubscriptionLocalDataSource, now: String): Boolean {
    // A null routing config prints as -.
    fun show(s: Subscription) = println("${s.id} | ${s.name} | status ${s.status} | version ${s.version} | routing ${s.routingConfig ?: "-"}")
    val id = args.getOrNull(1)
    when (args.getOrNull(0)) {
        "add" -> subscriptions.insert(
            Subscription(id ?: return false, args.getOrNull(2) ?: return false, args.drop(3).joinToString(" ").ifEmpty { null }, 1, 1, now, now),
        )
        "list" -> subscriptions.observeAll().first().forEach(::show).also { println("${subscriptions.count()} subscriptions") }
        "active" -> subscriptions.observeActive().first().forEach(::show)
        "show" -> subscriptions.findById(id ?: return false)?.let(::show) ?: println("not found: $id")
        "rename" -> subscriptions.updateFields(id ?: return false, args.getOrNull(2) ?: return false, now)
        "status" -> subscriptions.updateStatus(id ?: return false, args.getOrNull(2)?.toIntOrNull() ?: return false)
        "rm" -> subscriptions.deleteById(id ?: return false)
        else -> return false
    }
    return true
}
