/*
 * Exposes LAN networking functions to the JS side by registering them by name on a builder, each
 * with argument descriptors, a return-type entry and a lambda body, plus a handler for module
 * destroy. The functions share mutable state: a lazily created multicast lock, a lazily created
 * web server, a registered network callback with the interface name it should bind to and the last
 * bound network, and one single-thread executor. Incoming WebSocket traffic flows from the server
 * through WsEventForwarder out as events, and outgoing sends and closes flow back through the
 * executor to the server. wsSend and wsClose return false until startWebServer has created the
 * server, and bindToWifi must run before the callback can rebind anything.
 */
package app.lan

import Sc.n_2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager

import androidx.tracing.Trace

import bc.r_2

import ec.c_2
import ec.d_2
import ec.e_2

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Executors

import kotlin.Pair
import kotlin.reflect.typeOf

import oc.A_2
import oc.b_2
import oc.y_2
import oc.z_2

import pc.g_2
import pc.h_2

/**
 * Native LAN networking for the JS side:
 *
 *  - getInterfaces():  enumerates interfaces that are up and not loopback,
 *                      with their IPv4 addresses and prefix lengths.
 *  - getNetworkState() / bindToWifi() / unbindNetwork(): inspect the Wi-Fi
 *      and VPN networks and bind the process to a Wi-Fi network.
 *  - startWebServer(): serves the bundled web app from the assets and
 *      reports WebSocket connections through onWsOpen/onWsMessage/onWsClose.
 *  - acquireMulticastLock(): Android filters multicast packets unless a
 *      MulticastLock is held.
 */
class LanNetModule : c_2() {
    /**
     * Only wsSend and wsClose queue work here; the destroy handler shuts it down and it is never
     * recreated.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Null until the first acquireMulticastLock; after that the same lock object is kept and
     * reused, even after a release.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Created by the first startWebServer and never set back to null, so stopping and starting
     * again reuses the same instance.
     */
    private var webServer: HttpFileServer? = null

    /**
     * Every registration below happens inside one trace section, and the finally block closes that
     * section even if building throws.
     */
    override fun d(): e_2 {
        val traceName = javaClass.toString() + ".ModuleDefinition"
        Trace.beginSection("[ExpoModulesCore] $traceName")
        try {
            val builder = d_2(this)
            builder.p(
                "LanNet"
            )

            // For the return entry, a map is consulted by class, and on a miss an entry is built
            // and stored back, so later registrations with the same return class reuse it.
            builder.n()["getInterfaces"] = r_2(
                "getInterfaces",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                val out = ArrayList<Any>()
                // A null enumeration yields an empty list rather than an error.
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@r_2 out
                for (iface in Collections.list(ifaces)) {
                    if (!iface.isUp || iface.isLoopback) continue
                    for (addr in iface.interfaceAddresses) {
                        val a = addr.address
                        // Only IPv4 addresses are reported, so one interface yields one entry per
                        // IPv4 address, and an interface with only IPv6 yields none; prefixLength
                        // is the Short widened to Int, for example 24.
                        if (a is Inet4Address) {
                            out.add(
                                mapOf(
                                    "name" to iface.name,
                                    "address" to (a.hostAddress ?: ""),
                                    "prefixLength" to addr.networkPrefixLength.toInt()
                                )
                            )
                        }
                    }
                }
                out
            }

            builder.n()["acquireMulticastLock"] = r_2(
                "acquireMulticastLock",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                val ctx = a().B() ?: return@r_2 false
                // Returns false when the service is missing or is not a WifiManager, and in that
                // case no lock is created.
                val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    ?: return@r_2 false
                // Reference counting is off, so a single release frees the lock no matter how
                // often acquire ran; the isHeld check below also keeps repeated calls from
                // acquiring again.
                val lock = multicastLock ?: wifi.createMulticastLock("cardhall-lan").also {
                    it.setReferenceCounted(false)
                    multicastLock = it
                }
                if (!lock.isHeld) lock.acquire()
                true
            }

            builder.n()["releaseMulticastLock"] = r_2(
                "releaseMulticastLock",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                val lock = multicastLock
                // Does nothing when the lock was never created or is not held, and it still
                // returns true.
                if (lock != null && lock.isHeld) lock.release()
                true
            }

            /**
             * Reports the interface names of the Wi-Fi networks and whether
             * any VPN network is present.
             */
            builder.n()["getNetworkState"] = r_2(
                "getNetworkState",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                val cm = findConnectivityManager()
                    ?: return@r_2 mapOf(
                        "wifiInterfaces" to emptyList<String>(),
                        "vpn" to false
                    )

                val wifiIfaces = ArrayList<String>()
                var vpn = false

                // A network is skipped when it has no capabilities, and a Wi-Fi network without an
                // interface name is not listed.
                for (network in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(network) ?: continue
                    // VPN is tested first, so a network that carries both VPN and Wi-Fi transports
                    // only sets vpn and does not add its interface name.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        vpn = true
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        cm.getLinkProperties(network)?.interfaceName?.let(wifiIfaces::add)
                    }
                }

                mapOf(
                    "wifiInterfaces" to wifiIfaces,
                    "vpn" to vpn
                )
            }

            /**
             * Binds the whole process to a Wi-Fi network, the one on
             * [preferredInterfaceName] when that is given, and keeps
             * re-binding through a network callback. Returns whether a
             * matching network was found right away.
             */
            val bindConverters = builder.k()
            // On a miss, the argument descriptor is built from the String? type, first inside
            // runCatching and, if that throws, through g_2.c.
            val interfaceNameArg = oc.c_2.a_5.a()[Pair(String::class, true)]
                ?: b_2(
                    runCatching { pc.d_2(h_2.a(Sc.s_2.m)) { typeOf<String?>() } }.getOrNull()
                        ?: g_2.c(typeOf<String?>()),
                    bindConverters
                )
            builder.n()["bindToWifi"] = r_2(
                "bindToWifi",
                arrayOf(interfaceNameArg),
                A_2.a.a()[Boolean::class.javaObjectType]
                    ?: y_2(z_2.a(Boolean::class.javaObjectType) ?: z_2.b(Boolean::class.javaObjectType, null))
                        .also { A_2.a.a()[Boolean::class.javaObjectType] = it }
            ) { args: Array<Any?> ->
                val preferredInterfaceName = args[0] as String?
                val cm = findConnectivityManager() ?: return@r_2 false
                // This is set before matching, so an already registered callback uses the new name
                // from its next onAvailable; null means any Wi-Fi network matches.
                boundInterfaceName = preferredInterfaceName

                // Try binding immediately against whatever's already available,
                // so the caller doesn't have to wait for the listener below.
                val current = cm.allNetworks.firstOrNull { network ->
                    matchesInterface(cm, network, preferredInterfaceName)
                }
                if (current != null) bindProcessToNetwork(cm, current)

                // Re-bind whenever a matching Wi-Fi network becomes available again.
                if (networkCallback == null) {
                    val callback = LanNetworkCallback(cm)
                    // Removing the INTERNET capability from the request lets Wi-Fi networks that
                    // lack internet access also trigger onAvailable.
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()
                    try {
                        cm.registerNetworkCallback(request, callback)
                        // Stored only after registration succeeds, so after a failure the next
                        // bindToWifi tries to register again.
                        networkCallback = callback
                    } catch (e: RuntimeException) {
                        // Registration failures are ignored.
                    }
                }

                // False only means no match existed at call time; the callback may still bind a
                // network later.
                current != null
            }

            builder.n()["unbindNetwork"] = r_2(
                "unbindNetwork",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                val cm = findConnectivityManager() ?: return@r_2 false
                // Unregistering before clearing boundInterfaceName and unbinding keeps a late
                // onAvailable from binding the process again.
                networkCallback?.let {
                    try { cm.unregisterNetworkCallback(it) } catch (e: RuntimeException) {}
                }
                networkCallback = null
                boundInterfaceName = null
                // Passing null removes the binding and also clears boundNetwork.
                bindProcessToNetwork(cm, null)
                true
            }

            builder.n()["hasWebApp"] = r_2(
                "hasWebApp",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                val ctx = a().B() ?: return@r_2 false
                // Returns false without context or assets; any exception from open, such as a
                // missing file, also gives false.
                val assets = ctx.assets ?: return@r_2 false
                try {
                    // Opening and closing the stream checks that the file exists without reading it.
                    assets.open("web/index.html").close()
                    true
                } catch (e: Exception) {
                    false
                }
            }

            // These are the event names that WsEventForwarder passes to j.
            builder.d("onWsOpen", "onWsMessage", "onWsClose")

            /**
             * Starts the web server on the bundled assets with the given
             * `ports` and returns its result, or -1 when there is no context
             * or no assets. Connections are reported through onWsOpen (with
             * the connection id and the remote address), onWsMessage and
             * onWsClose.
             */
            val startConverters = builder.k()
            // On a miss, the ports descriptor is built from the List<Int> type, with the same
            // runCatching and g_2.c fallback as the other arguments.
            val portsArg = oc.c_2.a_5.a()[Pair(List::class, false)]
                ?: b_2(
                    runCatching {
                        pc.d_2(h_2.a(Sc.s_2.i(List::class.java, false, Arrays.asList<n_2>(Sc.s_2.b), null))) {
                            typeOf<List<Int>>()
                        }
                    }.getOrNull()
                        ?: g_2.c(typeOf<List<Int>>()),
                    startConverters
                )
            builder.n()["startWebServer"] = r_2(
                "startWebServer",
                arrayOf(portsArg),
                A_2.a.a()[Int::class.javaObjectType]
                    ?: y_2(z_2.a(Int::class.javaObjectType) ?: z_2.b(Int::class.javaObjectType, null))
                        .also { A_2.a.a()[Int::class.javaObjectType] = it }
            ) { args: Array<Any?> ->
                @Suppress("UNCHECKED_CAST")
                val ports = args[0] as List<Int>
                val ctx = a().B() ?: return@r_2 -1
                val assets = ctx.assets ?: return@r_2 -1
                // Repeated calls reuse one server with one forwarder and call listenOnPorts again,
                // and the function returns whatever that call returns.
                val server = webServer ?: HttpFileServer(assets, WsEventForwarder()).also { webServer = it }
                server.listenOnPorts(ports)
            }

            builder.n()["stopWebServer"] = r_2(
                "stopWebServer",
                arrayOf<b_2>(),
                A_2.a.a()[Any::class.java]
                    ?: y_2(z_2.a(Any::class.java) ?: z_2.b(Any::class.java, null))
                        .also { A_2.a.a()[Any::class.java] = it }
            ) { _: Array<Any?> ->
                webServer?.stop()
                true
            }

            val sendConverters = builder.k()
            val sendIdArg = oc.c_2.a_5.a()[Pair(Int::class, false)]
                ?: b_2(
                    runCatching { pc.d_2(h_2.a(Sc.s_2.b)) { typeOf<Int>() } }.getOrNull()
                        ?: g_2.c(typeOf<Int>()),
                    sendConverters
                )
            val sendTextArg = oc.c_2.a_5.a()[Pair(String::class, false)]
                ?: b_2(
                    runCatching { pc.d_2(h_2.a(Sc.s_2.l)) { typeOf<String>() } }.getOrNull()
                        ?: g_2.c(typeOf<String>()),
                    sendConverters
                )
            builder.n()["wsSend"] = r_2(
                "wsSend",
                arrayOf(sendIdArg, sendTextArg),
                A_2.a.a()[Boolean::class.javaObjectType]
                    ?: y_2(z_2.a(Boolean::class.javaObjectType) ?: z_2.b(Boolean::class.javaObjectType, null))
                        .also { A_2.a.a()[Boolean::class.javaObjectType] = it }
            ) { args: Array<Any?> ->
                val text = args[1] as String
                val id = args[0] as Int
                val server = webServer
                // True means the send was queued, not delivered; whatever sendText does with an
                // unknown id is not reported back.
                if (server == null) false else {
                    executor.execute(WsSendTask(server, id, text))
                    true
                }
            }

            val closeConverters = builder.k()
            val closeIdArg = oc.c_2.a_5.a()[Pair(Int::class, false)]
                ?: b_2(
                    runCatching { pc.d_2(h_2.a(Sc.s_2.b)) { typeOf<Int>() } }.getOrNull()
                        ?: g_2.c(typeOf<Int>()),
                    closeConverters
                )
            builder.n()["wsClose"] = r_2(
                "wsClose",
                arrayOf(closeIdArg),
                A_2.a.a()[Boolean::class.javaObjectType]
                    ?: y_2(z_2.a(Boolean::class.javaObjectType) ?: z_2.b(Boolean::class.javaObjectType, null))
                        .also { A_2.a.a()[Boolean::class.javaObjectType] = it }
            ) { args: Array<Any?> ->
                val id = args[0] as Int
                val server = webServer
                // Same contract as wsSend: false only when no server has been created yet.
                if (server == null) false else {
                    executor.execute(WsCloseTask(server, id))
                    true
                }
            }

            val destroyEvent = Zb.e_2.MODULE_DESTROY
            // On destroy, the server is stopped, the multicast lock is released, the network
            // callback is unregistered and the executor is shut down, so none of them outlive
            // the module.
            builder.t()[destroyEvent] = Zb.a_2(destroyEvent) {
                // The server is stopped before the executor shuts down, and tasks already queued
                // may still run against the stopped server.
                webServer?.stop()
                executor.shutdown()
                val lock = multicastLock
                if (lock != null && lock.isHeld) lock.release()
                // Unregistering depends on a ConnectivityManager being found, but networkCallback
                // is cleared either way.
                findConnectivityManager()?.let { cm ->
                    networkCallback?.let { callback ->
                        try { cm.unregisterNetworkCallback(callback) } catch (e: RuntimeException) {}
                    }
                }
                networkCallback = null
            }

            return builder.r()
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Null when there is no context, no application context or no ConnectivityManager service, and
     * every caller then returns early with its default result.
     */
    private fun findConnectivityManager(): ConnectivityManager? {
        val ctx = a().B() ?: return null
        return ctx.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    private fun matchesInterface(
        cm: ConnectivityManager,
        network: Network,
        preferredInterfaceName: String?
    ): Boolean {
        // Rejects networks without capabilities and non-Wi-Fi networks; a null name accepts any
        // Wi-Fi network, otherwise the interface names must be equal, and missing link properties
        // count as no match.
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        if (preferredInterfaceName == null) return true
        return cm.getLinkProperties(network)?.interfaceName == preferredInterfaceName
    }

    /**
     * Binds the whole process to [network] (null removes the binding) and
     * remembers the bound network.
     */
    private fun bindProcessToNetwork(cm: ConnectivityManager, network: Network?) {
        cm.bindProcessToNetwork(network)
        boundNetwork = network
    }

    /**
     * Non-null exactly while a registration made by bindToWifi is in effect.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var boundInterfaceName: String? = null
    /**
     * Volatile because it is written by the network callback methods, which ConnectivityManager
     * calls on its own thread, and read there in onLost.
     */
    @Volatile private var boundNetwork: Network? = null

    private inner class LanNetworkCallback(private val cm: ConnectivityManager) :
        ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Uses the current boundInterfaceName, so a network that appears after unbindNetwork
            // has cleared the name would match any Wi-Fi, but by then the callback is
            // unregistered.
            if (matchesInterface(cm, network, boundInterfaceName)) {
                bindProcessToNetwork(cm, network)
            }
        }
        override fun onLost(network: Network) {
            // Unbinds only when the lost network is the bound one, so losing some other network
            // leaves the binding in place.
            if (network == boundNetwork) bindProcessToNetwork(cm, null)
        }
    }

    /**
     * Turns each server callback into an event whose map always carries the connection id.
     */
    private inner class WsEventForwarder : HttpFileServer.Listener {
        override fun onOpen(id: Int, remoteAddress: String) {
            this@LanNetModule.j(
                "onWsOpen",
                mapOf("id" to id, "remoteAddress" to remoteAddress)
            )
        }

        override fun onMessage(id: Int, text: String) {
            this@LanNetModule.j("onWsMessage", mapOf("id" to id, "text" to text))
        }

        override fun onClose(id: Int) {
            this@LanNetModule.j("onWsClose", mapOf("id" to id))
        }
    }

    // Sends and closes run on the module's single-thread executor, so they
    // reach the server in call order.
    private class WsSendTask(
        private val server: HttpFileServer,
        private val id: Int,
        private val text: String
    ) : Runnable {
        /**
         * Runs on the executor thread, one task at a time, after any earlier sends and closes.
         */
        override fun run() { server.sendText(id, text) }
    }

    private class WsCloseTask(
        private val server: HttpFileServer,
        private val id: Int
    ) : Runnable {
        /**
         * Queued on the same executor as sends, so a close issued after a send runs after it.
         */
        override fun run() { server.closeConnection(id) }
    }
}
