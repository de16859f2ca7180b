/*
 * Protocol kinds an endpoint can use: IPP, IPPS, raw port 9100.
 */
package com.ralretro.impresorasandroid.model

enum class PrinterEndpointKind {
    IPP,
    IPPS,
    RAW_9100
}
