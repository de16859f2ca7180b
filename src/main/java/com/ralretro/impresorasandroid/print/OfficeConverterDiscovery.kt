/*
 * Finds a conversion service on the local IPv4 subnet. It takes the active network's first
 * non-loopback IPv4 address and lists the other hosts in its subnet, clamped to at most a /24. It
 * tries a TCP connect to the port on all of them in parallel. Hosts that accept are health-checked
 * in turn through OfficeConverterClient, and the first healthy one becomes settings for its
 * /convert path with an empty token.
 */
package com.ralretro.impresorasandroid.print

import android.content.Context
import android.net.ConnectivityManager
import com.ralretro.impresorasandroid.data.ConversionSettings
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class OfficeConverterDiscovery(
    private val client: OfficeConverterClient = OfficeConverterClient(),
) {
    fun discover(
        context: Context,
        port: Int = 8787,
        socketTimeoutMs: Int = 160,
    ): Result<ConversionSettings> = runCatching {
        val candidates = candidateAddresses(context)
        require(candidates.isNotEmpty()) { "No se pudo determinar la red local" }
        // With 64 threads, 253 hosts run in about four batches of connect attempts.
        val executor = Executors.newFixedThreadPool(64)
        val openHosts = try {
            executor.invokeAll(
                candidates.map { host ->
                    Callable {
                        if (probe(host, port, socketTimeoutMs)) host else null
                    }
                },
            ).mapNotNull { runCatching { it.get() }.getOrNull() }
        } finally {
            executor.shutdownNow()
        }
        openHosts.firstNotNullOfOrNull { host ->
            val settings = ConversionSettings("http://$host:$port/convert", "")
            // Futures keep task order, so the lowest healthy address wins.
            if (client.health(settings, timeoutMs = 1_200)) settings else null
        } ?: error("No encontré FENIX Convert activo en esta red")
    }

    private fun candidateAddresses(context: Context): List<String> {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return emptyList()
        val link = connectivity.getLinkProperties(network) ?: return emptyList()
        val address = link.linkAddresses.firstOrNull {
            it.address is Inet4Address && !it.address.isLoopbackAddress
        } ?: return emptyList()
        val raw = address.address.address
        val current = ipv4ToLong(raw)
        var prefix = address.prefixLength.coerceIn(1, 32)
        // Never scan more than a /24 subnet
        if (prefix < 24) prefix = 24
        val mask = (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        val network32 = current and mask
        val broadcast = network32 or (mask.inv() and 0xFFFFFFFFL)
        val first = network32 + 1L
        val last = broadcast - 1L
        // A /31 or /32 leaves no host range.
        if (last < first) return emptyList()
        return (first..last)
            .filter { it != current }
            .take(254)
            .map(::longToIpv4)
    }

    private fun probe(host: String, port: Int, timeoutMs: Int): Boolean = runCatching {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        }
    }.isSuccess

    private fun ipv4ToLong(bytes: ByteArray): Long =
        bytes.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) } and 0xFFFFFFFFL

    private fun longToIpv4(value: Long): String {
        val bytes = byteArrayOf(
            ((value shr 24) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            (value and 0xFF).toByte(),
        )
        // Four bytes give an Inet4Address, whose hostAddress is dotted-decimal text.
        return InetAddress.getByAddress(bytes).hostAddress.orEmpty()
    }
}
