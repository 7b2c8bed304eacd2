/*
 * The DNS-SD listener that discovery of `_adb-tls-connect._tcp` registers (UnitActionHandler):
 * each service found is resolved, and a service on one of this device's own addresses gives the
 * Wireless debugging connect port, kept as the ADB client's discoveredPort for connect(). Services
 * of other devices on the network are ignored. A discovery that cannot start sets the client's
 * state to the discovery-failed error and drops the listener.
 */
package runtime

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.runtime.AdbClient
import app.runtime.ErrorResult
import java.net.NetworkInterface

class PairingDiscoveryListener(
    private val discovery: AdbClient,
    private val nsd: NsdManager,
) : NsdManager.DiscoveryListener {
    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        discovery.state.value = ErrorResult(discovery.messages.discoveryFailed())
        discovery.discoveryListener = null
    }

    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}

    override fun onDiscoveryStarted(serviceType: String?) {}

    override fun onDiscoveryStopped(serviceType: String?) {}

    override fun onServiceFound(service: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        nsd.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val host = serviceInfo.host ?: return
                if (runCatching { NetworkInterface.getByInetAddress(host) }.getOrNull() != null) {
                    discovery.discoveredPort = serviceInfo.port
                }
            }
        })
    }

    override fun onServiceLost(service: NsdServiceInfo?) {}
}
