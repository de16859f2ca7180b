/*
 * Describes a discovered printer with its endpoints and capabilities, picking endpoints by kind in
 * list order and summarizing them as one label.
 */
package com.ralretro.impresorasandroid.model

data class PrinterDevice(
    val id: String,
    val name: String,
    val host: String,
    val endpoints: List<PrinterEndpoint>,
    val capabilities: PrinterCapabilities = PrinterCapabilities(),
    val tlsFingerprintSha256: String? = null,
    val lastSeenAt: Long = 0L
) {
    /**
     * IPPS wins over IPP. RAW 9100 is never returned, so null means no IPP kind exists.
     */
    fun preferredIppEndpoint(): PrinterEndpoint? =
        endpoints.firstOrNull { it.kind == PrinterEndpointKind.IPPS }
            ?: endpoints.firstOrNull { it.kind == PrinterEndpointKind.IPP }

    fun rawEndpoint(): PrinterEndpoint? =
        endpoints.firstOrNull { it.kind == PrinterEndpointKind.RAW_9100 }

    fun isNetworkReady(): Boolean = host.isNotBlank() && endpoints.isNotEmpty()

    fun getEndpointSummary(): String {
        return endpoints
            .distinctBy { Triple(it.kind, it.port, it.path) }
            .joinToString(" • ") { endpoint ->
                when (endpoint.kind) {
                    PrinterEndpointKind.RAW_9100 -> "RAW ${endpoint.port}"
                    else -> "${endpoint.label} ${endpoint.port}${if (endpoint.path == "/") "" else endpoint.path}"
                }
            }
    }
}
