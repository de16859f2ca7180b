/*
 * One network address (kind, host, port, path) for reaching a printer, with a short label taken
 * from its kind.
 */
package com.ralretro.impresorasandroid.model

data class PrinterEndpoint(
    val kind: PrinterEndpointKind,
    val host: String,
    val port: Int,
    val path: String = "/"
) {
    val label: String
        get() = when (kind) {
            PrinterEndpointKind.IPP -> "IPP"
            PrinterEndpointKind.IPPS -> "IPPS"
            PrinterEndpointKind.RAW_9100 -> "RAW"
        }
}
