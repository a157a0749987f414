/*
 * Drives the module through Host by function name against Robolectric's ConnectivityManager and
 * WifiManager shadows, then checks what changed in those shadows. It covers interface listing, the
 * multicast lock count, the wifi and VPN summary, process network binding with its network
 * callback, the bundled page check, calls with no context and cleanup on destroy. JUnit makes a
 * fresh instance for each test, so each test gets a fresh Host and fresh shadow state. addNetwork
 * is the only way the tests put networks in front of the module.
 */
package app.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LanNetModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    private val host = Host()

    /**
     * Property initializers and init blocks run in declaration order, so this runs after host is
     * built. It empties the shadow's network list so the module sees only the networks a test
     * adds.
     */
    init {
        shadowOf(cm).clearAllNetworks()
    }

    /**
     * Registers a connected network under netId with the given transports and interface name.
     * Every call passes the same NetworkInfo, so only the transports and the interface name tell
     * networks apart.
     */
    private fun addNetwork(netId: Int, name: String, vararg transports: Int): Network {
        val network = ShadowNetwork.newInstance(netId)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        return network
    }

    @Test
    fun getInterfacesListsTheIpv4AddressesOfUpNonLoopbackInterfaces() {
        // Builds the expected list from the JVM's own interfaces with the filter the module must
        // apply: up, not loopback, IPv4 only, one map per address. The maps stay in enumeration
        // order because list equality is order-sensitive.
        val expected = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { iface ->
                iface.interfaceAddresses.filter { it.address is Inet4Address }.map {
                    mapOf("name" to iface.name, "address" to it.address.hostAddress, "prefixLength" to it.networkPrefixLength.toInt())
                }
            }
        assertEquals(expected, host.call("getInterfaces"))
    }

    @Test
    fun multicastLockIsHeldOnceAfterAcquireAndFreeAfterRelease() {
        assertEquals(true, host.call("acquireMulticastLock"))
        // A second acquire still returns true, yet the shadow counts one active lock, so repeated
        // acquires hold a single lock.
        assertEquals(true, host.call("acquireMulticastLock"))
        assertEquals(1, wifi.activeLockCount)
        assertEquals(true, host.call("releaseMulticastLock"))
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun getNetworkStateReportsWifiInterfacesAndVpn() {
        addNetwork(10, "wlan0", TRANSPORT_WIFI)
        assertEquals(mapOf("wifiInterfaces" to listOf("wlan0"), "vpn" to false), host.call("getNetworkState"))
        // Adding a VPN network flips vpn to true and leaves the wifi list unchanged.
        addNetwork(11, "tun0", TRANSPORT_VPN)
        assertEquals(mapOf("wifiInterfaces" to listOf("wlan0"), "vpn" to true), host.call("getNetworkState"))
    }

    @Test
    fun aNetworkWithVpnAndWifiCountsAsVpnOnly() {
        // A network with both transports is left out of wifiInterfaces, while vpn is true.
        addNetwork(12, "tun1", TRANSPORT_VPN, TRANSPORT_WIFI)
        assertEquals(mapOf("wifiInterfaces" to listOf<String>(), "vpn" to true), host.call("getNetworkState"))
    }

    @Test
    fun bindToWifiBindsTheMatchingNetworkAndUnbindNetworkUndoesIt() {
        addNetwork(13, "wlan0", TRANSPORT_WIFI)
        val wlan1 = addNetwork(14, "wlan1", TRANSPORT_WIFI)
        // wlan1 is chosen over wlan0 by interface name. Binding registers exactly one callback,
        // and unbindNetwork removes it.
        assertEquals(true, host.call("bindToWifi", "wlan1"))
        assertEquals(wlan1, cm.boundNetworkForProcess)
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        assertEquals(true, host.call("unbindNetwork"))
        assertNull(cm.boundNetworkForProcess)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun bindToWifiWithAnUnknownNameReturnsFalseAndBindsNothing() {
        addNetwork(15, "wlan0", TRANSPORT_WIFI)
        assertEquals(false, host.call("bindToWifi", "wlan9"))
        assertNull(cm.boundNetworkForProcess)
    }

    @Test
    fun theCallbackRebindsOnAvailableAndClearsOnLostOfTheBoundNetworkOnly() {
        // No network exists yet, so the call returns false, but a callback is still registered,
        // and the test then drives it by hand.
        assertEquals(false, host.call("bindToWifi", "wlan0"))
        val callback = shadowOf(cm).networkCallbacks.single()
        val other = addNetwork(16, "wlan1", TRANSPORT_WIFI)
        callback.onAvailable(other)
        assertNull(cm.boundNetworkForProcess)
        val wlan0 = addNetwork(17, "wlan0", TRANSPORT_WIFI)
        callback.onAvailable(wlan0)
        assertEquals(wlan0, cm.boundNetworkForProcess)
        callback.onLost(other)
        assertEquals(wlan0, cm.boundNetworkForProcess)
        callback.onLost(wlan0)
        assertNull(cm.boundNetworkForProcess)
    }

    @Test
    fun hasWebAppFindsTheBundledPage() {
        assertEquals(true, host.call("hasWebApp"))
    }

    @Test
    fun withoutAContextTheFunctionsFailSoft() {
        host.module.a().context = null
        assertEquals(false, host.call("acquireMulticastLock"))
        assertEquals(false, host.call("hasWebApp"))
        assertEquals(false, host.call("bindToWifi", null))
        // Returns -1, the same value startWebServer gives when no port binds.
        assertEquals(-1, host.call("startWebServer", listOf(0)))
    }

    @Test
    fun destroyStopsTheServerReleasesTheLockAndUnregistersTheCallback() {
        // Sets up all three resources so that one destroy call must undo each: the lock count
        // drops to 0, the callback list empties and the port refuses connections.
        addNetwork(18, "wlan0", TRANSPORT_WIFI)
        host.call("acquireMulticastLock")
        host.call("bindToWifi", null)
        val port = host.call("startWebServer", listOf(0)) as Int
        host.destroy()
        assertEquals(0, wifi.activeLockCount)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(connectionRefused(port))
    }
}
