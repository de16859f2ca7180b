/*
 * Finds network printers by merging mDNS service results and TCP port-scan results per host, then
 * asks IppClient for attributes of each host that exposes IPP or IPPS. discover groups endpoints
 * by host, builds one PrinterDevice per host that has any endpoint, and sorts them by lowercase
 * name. probe refreshes a single known device through the same client, passing its stored TLS
 * fingerprint, and merges the answer into a copy.
 */
package com.ralretro.impresorasandroid.print

import android.content.Context
import com.ralretro.impresorasandroid.model.PrinterCapabilities
import com.ralretro.impresorasandroid.model.PrinterDevice
import com.ralretro.impresorasandroid.model.PrinterEndpoint
import com.ralretro.impresorasandroid.model.PrinterEndpointKind
import java.util.Locale

class PrinterDiscovery(
    private val ippClient: IppClient = IppClient()
) {
    fun discover(context: Context): List<PrinterDevice> {
        data class Candidate(
            val host: String,
            val names: MutableList<String> = mutableListOf(),
            val endpoints: MutableList<PrinterEndpoint> = mutableListOf()
        )

        val now = System.currentTimeMillis()
        // A throwing scanner yields an empty list, so the other scanner's results still produce
        // devices.
        val nsd = runCatching { NsdPrinterScanner.scan(context) }.getOrDefault(emptyList())
        val tcp = runCatching { NetworkScanner.scan(context) }.getOrDefault(emptyList())
        // The linked map keeps first-seen host order, and a host reported by both scanners merges
        // into one Candidate.
        val byHost = linkedMapOf<String, Candidate>()

        nsd.forEach { service ->
            val candidate = byHost.getOrPut(service.host) { Candidate(service.host) }
            if (service.serviceName.isNotBlank()) candidate.names += service.serviceName
            // Every NSD service gets path /ipp/print, whatever its kind.
            candidate.endpoints += PrinterEndpoint(
                kind = service.kind,
                host = service.host,
                port = service.port,
                path = "/ipp/print"
            )
        }

        tcp.forEach { service ->
            val candidate = byHost.getOrPut(service.host) { Candidate(service.host) }
            // The Candidate is created before this check, so a host with only other ports gets an
            // empty endpoint list and is dropped later.
            when (service.port) {
                631 -> candidate.endpoints += PrinterEndpoint(PrinterEndpointKind.IPP, service.host, 631, "/ipp/print")
                9100 -> candidate.endpoints += PrinterEndpoint(PrinterEndpointKind.RAW_9100, service.host, 9100, "/")
            }
        }

        return byHost.values.mapNotNull { candidate ->
            val ippPort = candidate.endpoints
                .firstOrNull { it.kind == PrinterEndpointKind.IPPS || it.kind == PrinterEndpointKind.IPP }
                ?.port ?: 631
            // Hosts with only RAW_9100 endpoints are never queried and keep default capabilities.
            val ipp = if (candidate.endpoints.any { it.kind == PrinterEndpointKind.IPPS || it.kind == PrinterEndpointKind.IPP }) {
                // A failed query becomes null, so the host is still listed, named from NSD or its
                // address.
                ippClient.discover(candidate.host, ippPort).getOrNull()
            } else {
                null
            }
            val discoveredEndpoints = candidate.endpoints.toMutableList()
            ipp?.let {
                discoveredEndpoints += PrinterEndpoint(
                    kind = if (it.transportScheme == "https") PrinterEndpointKind.IPPS else PrinterEndpointKind.IPP,
                    host = it.host,
                    port = it.port,
                    path = it.path
                )
            }
            // Host is not part of the key, so an NSD IPP 631 /ipp/print entry and a TCP 631
            // /ipp/print entry collapse to the first one.
            val cleanEndpoints = discoveredEndpoints.distinctBy { listOf(it.kind.name, it.port.toString(), it.path) }
            if (cleanEndpoints.isEmpty()) return@mapNotNull null

            val caps = ipp?.let { discovery ->
                PrinterCapabilities(
                    formats = discovery.formats,
                    media = discovery.media,
                    sides = discovery.sides,
                    colorModes = discovery.colorModes,
                    ippVersions = discovery.ippVersions,
                    makeAndModel = discovery.makeAndModel,
                    printerName = discovery.printerName,
                    lastUpdatedAt = now
                )
            } ?: PrinterCapabilities()
            // Name priority is IPP make-and-model, then IPP printer name, then the first NSD
            // service name, then a generic label with the host.
            val displayName = ipp?.makeAndModel
                ?: ipp?.printerName
                ?: candidate.names.firstOrNull()
                ?: "Impresora ${candidate.host}"
            // The id depends only on the host, so a printer that changes address gets a new id.
            PrinterDevice(
                id = stableId(candidate.host),
                name = displayName,
                host = candidate.host,
                endpoints = cleanEndpoints,
                capabilities = caps,
                tlsFingerprintSha256 = ipp?.tlsFingerprintSha256,
                lastSeenAt = now
            )
        }.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /**
     * Any exception, including a failed discovery rethrown by getOrThrow, becomes a failure Result
     * and the input device is not changed.
     */
    fun probe(device: PrinterDevice): Result<PrinterDevice> = runCatching {
        val ippEndpoint = device.preferredIppEndpoint()
        val discovery = ippClient.discover(
            host = device.host,
            port = ippEndpoint?.port ?: 631,
            expectedTlsFingerprintSha256 = device.tlsFingerprintSha256
        ).getOrThrow()
        val endpoint = PrinterEndpoint(
            kind = if (discovery.transportScheme == "https") PrinterEndpointKind.IPPS else PrinterEndpointKind.IPP,
            host = discovery.host,
            port = discovery.port,
            path = discovery.path
        )
        // Capabilities are replaced wholesale, and the new endpoint is appended last, so
        // distinctBy keeps an existing entry with the same kind, port and path.
        device.copy(
            name = discovery.makeAndModel ?: discovery.printerName ?: device.name,
            endpoints = (device.endpoints + endpoint).distinctBy { listOf(it.kind.name, it.port.toString(), it.path) },
            capabilities = PrinterCapabilities(
                formats = discovery.formats,
                media = discovery.media,
                sides = discovery.sides,
                colorModes = discovery.colorModes,
                ippVersions = discovery.ippVersions,
                makeAndModel = discovery.makeAndModel,
                printerName = discovery.printerName,
                lastUpdatedAt = System.currentTimeMillis()
            ),
            tlsFingerprintSha256 = discovery.tlsFingerprintSha256 ?: device.tlsFingerprintSha256,
            lastSeenAt = System.currentTimeMillis()
        )
    }

    private fun stableId(host: String): String = "net-" + host.replace(Regex("[^a-zA-Z0-9]+"), "-")
}
