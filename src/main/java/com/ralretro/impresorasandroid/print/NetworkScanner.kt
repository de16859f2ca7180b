/*
 * Finds printers on the device's local IPv4 subnet by trying TCP connections to ports 631 and 9100
 * on every other host address. The host list comes from the active network's first non-loopback
 * IPv4 address and its prefix. Two probe tasks per host run on a 56-thread pool. Only the
 * completed connections are returned, with duplicates removed and the results sorted. Addresses
 * are handled as unsigned 32-bit values held in a Long, so the subnet arithmetic has no sign
 * problems.
 */
package com.ralretro.impresorasandroid.print

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object NetworkScanner {
    data class FoundPort(val host: String, val port: Int)

    fun scan(context: Context, timeoutMs: Int = 140): List<FoundPort> {
        val hosts = candidateAddresses(context)
        if (hosts.isEmpty()) return emptyList()

        /**
         * Each task can block for up to timeoutMs. For a /24 there are 253 hosts, which gives 506
         * tasks and about 10 waves of 56, so a full pass takes roughly 1.4 s.
         */
        val pool = Executors.newFixedThreadPool(56)
        return try {
            val tasks = hosts.flatMap { host ->
                listOf(
                    Callable {
                        if (probe(host, 631, timeoutMs)) FoundPort(host, 631) else null
                    },
                    Callable {
                        if (probe(host, 9100, timeoutMs)) FoundPort(host, 9100) else null
                    }
                )
            }
            pool.invokeAll(tasks)
                .mapNotNull { runCatching { it.get() }.getOrNull() }
                .distinctBy { "${it.host}:${it.port}" }
                .sortedWith(compareBy({ it.host }, { it.port }))
        } finally {
            // The pool is shut down even if invokeAll throws, so no threads are left running.
            pool.shutdownNow()
        }
    }

    private fun candidateAddresses(context: Context): List<String> {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return emptyList()
        val linkProperties = connectivity.getLinkProperties(network) ?: return emptyList()
        val linkAddress = linkProperties.linkAddresses
            .firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
            ?: return emptyList()

        val local = ipv4ToLong(linkAddress.address.address)
        val prefix = linkAddress.prefixLength.coerceIn(1, 32)
        // Prefixes wider than /23 shrink to /24 around the device. For example, a /16 scans only
        // the 256-address block that holds the device's own address.
        val safePrefix = if (prefix < 23) 24 else prefix
        // For a /24, the mask is 0xFFFFFF00. The final and keeps the value to 32 bits.
        val mask = (0xFFFFFFFFL shl (32 - safePrefix)) and 0xFFFFFFFFL
        val network4 = local and mask
        val broadcast = network4 or (mask.inv() and 0xFFFFFFFFL)
        val start = network4 + 1L
        // The last usable host, which the loop below includes.
        val lastHost = broadcast - 1L
        // A /31 or /32 leaves no host between the network and broadcast addresses, so the result
        // is empty.
        if (lastHost < start) return emptyList()

        val output = mutableListOf<String>()
        var ip = start
        while (ip <= lastHost && output.size < 510) {
            // The device's own address is skipped.
            if (ip != local) output += longToIpv4(ip)
            ip++
        }
        return output
    }

    /**
     * The result is true only when the TCP handshake completes within the timeout. A refused
     * connection, a timeout or any other exception gives false.
     */
    private fun probe(host: String, port: Int, timeoutMs: Int): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
        }.isSuccess
    }

    private fun ipv4ToLong(bytes: ByteArray): Long {
        var result = 0L
        // The 0xFF mask undoes the sign of Kotlin's Byte, so the byte -64 adds 192.
        bytes.forEach { byte -> result = result shl 8 or (byte.toLong() and 0xFF) }
        return result and 0xFFFFFFFFL
    }

    private fun longToIpv4(value: Long): String {
        val bytes = byteArrayOf(
            ((value shr 24) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            (value and 0xFF).toByte()
        )
        return InetAddress.getByAddress(bytes).hostAddress.orEmpty()
    }
}
