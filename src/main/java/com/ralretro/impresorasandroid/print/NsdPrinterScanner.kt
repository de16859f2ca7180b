/*
 * Finds printers advertised over DNS-SD by browsing the IPPS service type and then the IPP type,
 * one after the other. Each type is browsed for a fixed time while the calling thread sleeps.
 * Every found service is resolved from NsdManager callbacks, and resolved entries are appended to
 * a synchronized list shared with the caller. With the defaults the call blocks for about 2 ×
 * (1700 + 180) = 3760 ms, so it belongs off the main thread.
 */
package com.ralretro.impresorasandroid.print

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ralretro.impresorasandroid.model.PrinterEndpointKind
import java.util.Collections

object NsdPrinterScanner {
    data class FoundService(
        val serviceName: String,
        val host: String,
        val port: Int,
        val kind: PrinterEndpointKind
    )

    fun scan(context: Context, perTypeMs: Long = 1_700): List<FoundService> {
        /**
         * If the NSD service is unavailable, the safe cast returns an empty list.
         */
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return emptyList()
        val found = Collections.synchronizedList(mutableListOf<FoundService>())

        /**
         * The kind is set by the type being browsed. Because the dedupe key includes kind, a
         * printer offering both IPPS and IPP on the same port appears twice.
         */
        scanType(manager, "_ipps._tcp.", PrinterEndpointKind.IPPS, perTypeMs, found)
        scanType(manager, "_ipp._tcp.", PrinterEndpointKind.IPP, perTypeMs, found)

        // A late resolve can still add, so the pass holds the list's lock.
        return synchronized(found) { found.distinctBy { listOf(it.host, it.port, it.kind) } }
    }

    private fun scanType(
        manager: NsdManager,
        type: String,
        kind: PrinterEndpointKind,
        durationMs: Long,
        out: MutableList<FoundService>
    ) {
        val listener = object : NsdManager.DiscoveryListener {
            // Discovery failures and lifecycle events are ignored. A failed start simply yields no
            // entries for that type.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // If resolveService throws, that service is dropped silently.
                runCatching {
                    manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            // Services that resolve without a usable host address are skipped. A
                            // missing name falls back to "Impresora".
                            val host = resolved.host?.hostAddress ?: return
                            if (host.isBlank()) return
                            out.add(FoundService(resolved.serviceName ?: "Impresora", host, resolved.port, kind))
                        }
                    })
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        }

        // If discoverServices throws, the wait is skipped as well.
        runCatching {
            manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
            Thread.sleep(durationMs)
        }
        // Stopping can throw, for example when discovery never started, so the error is swallowed.
        runCatching { manager.stopServiceDiscovery(listener) }
        // Pequena pausa após parar a descoberta
        Thread.sleep(180)
    }
}
