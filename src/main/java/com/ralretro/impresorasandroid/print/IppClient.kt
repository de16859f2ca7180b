/*
 * Speaks IPP to a printer through a hand-written binary encoder (IppWriter) and decoder (parse).
 * discover sends Get-Printer-Attributes, trying https first and then http, and turns the first
 * successful answer into a Capability that records the scheme and the TLS fingerprint it saw.
 * printFile reuses that Capability, so the Print-Job goes to the same scheme and path and is
 * checked against the stored certificate. All traffic goes through send, which builds a fresh
 * FingerprintTrustManager for each call, streams the request plus an optional document, and turns
 * HTTP and trust failures into exceptions. runCatching in the public methods turns those
 * exceptions into failed Results.
 */
package com.ralretro.impresorasandroid.print

import com.ralretro.impresorasandroid.model.PageOrientation
import com.ralretro.impresorasandroid.model.PrintTicket
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * IPP/2.0 client (RFC 8010 encoding over HTTP POST). IPPS is tried before plain IPP; printers use
 * self-signed certificates, so the SHA-256 fingerprint of the certificate is the trust.
 */
class IppClient {
    /**
     * tlsFingerprintSha256 comes from the trust manager, so it is null when the printer was
     * reached over plain http.
     */
    data class Capability(
        val host: String,
        val port: Int,
        val path: String,
        val transportScheme: String,
        val formats: Set<String>,
        val media: Set<String>,
        val sides: Set<String>,
        val colorModes: Set<String>,
        val ippVersions: Set<String>,
        val makeAndModel: String?,
        val printerName: String?,
        val tlsFingerprintSha256: String?
    )

    data class PrintResponse(val success: Boolean)

    private class Response(val statusCode: Int, val attributes: Map<String, List<Any>>, val fingerprint: String?) {
        /**
         * IPP status codes 0x0000–0x00FF are the successful range. For example, 0x0001 (some
         * attributes ignored or substituted) still counts as success.
         */
        val success: Boolean get() = statusCode in 0x0000..0x00FF
        /**
         * Only String values count: integers, booleans and raw byte values returned by parse are
         * dropped.
         */
        fun strings(name: String): Set<String> = attributes[name].orEmpty().filterIsInstance<String>().toSet()
        fun string(name: String): String? = attributes[name]?.firstOrNull() as? String
    }

    fun discover(host: String, port: Int, expectedTlsFingerprintSha256: String? = null): Result<Capability> = runCatching {
        val failures = mutableListOf<String>()
        for (scheme in listOf("https", "http")) {
            val response = try {
                send(scheme, host, port, PATH, expectedTlsFingerprintSha256, DISCOVER_TIMEOUT_MS, getPrinterAttributes(scheme, host, port), null)
            } catch (e: FingerprintMismatch) {
                throw e
            } catch (e: Exception) {
                // Each failed scheme adds an entry, so the final message reads like "HTTPS:
                // <reason> • HTTP: <reason>".
                failures += "${scheme.uppercase()}: ${e.message ?: e.javaClass.simpleName}"
                continue
            }
            if (!response.success) {
                failures += "${scheme.uppercase()}: ${statusText(response)}"
                continue
            }
            return@runCatching Capability(
                host = host,
                port = port,
                path = PATH,
                transportScheme = scheme,
                formats = response.strings("document-format-supported"),
                media = response.strings("media-supported"),
                sides = response.strings("sides-supported"),
                colorModes = response.strings("print-color-mode-supported"),
                ippVersions = response.strings("ipp-versions-supported"),
                makeAndModel = response.string("printer-make-and-model")?.takeIf { it.isNotBlank() },
                printerName = response.string("printer-name")?.takeIf { it.isNotBlank() },
                tlsFingerprintSha256 = response.fingerprint
            )
        }
        // This is reached only when both schemes failed. error throws IllegalStateException, which
        // runCatching returns as a failure.
        error(failures.joinToString(" • "))
    }

    fun printFile(capability: Capability, file: File, mimeType: String, ticket: PrintTicket, jobName: String): Result<PrintResponse> = runCatching {
        // require throws IllegalArgumentException, which runCatching returns as a failure before
        // any connection is opened.
        require(file.exists()) { "El archivo ya no existe" }
        val request = IppWriter(OP_PRINT_JOB).apply {
            // The operation group comes first, with charset and language leading, and is followed
            // by the job template group. IppWriter writes attributes in exactly the order they are
            // called.
            group(TAG_OPERATION)
            operationBasics(capability.transportScheme, capability.host, capability.port, capability.path)
            attr(TAG_NAME, "job-name", jobName)
            attr(TAG_MIME, "document-format", mimeType)
            group(TAG_JOB)
            int(TAG_INTEGER, "copies", ticket.copies)
            attr(TAG_KEYWORD, "media", ticket.mediaKeyword)
            attr(TAG_KEYWORD, "sides", ticket.duplex.ippKeyword)
            ticket.colorMode.ippKeyword?.let { attr(TAG_KEYWORD, "print-color-mode", it) }
            // The IPP orientation-requested enum uses 3 for portrait and 4 for landscape.
            int(TAG_ENUM, "orientation-requested", if (ticket.orientation == PageOrientation.LANDSCAPE) 4 else 3)
            int(TAG_ENUM, "print-quality", ticket.quality.ippValue)
        }.finish()
        val response = send(
            capability.transportScheme, capability.host, capability.port, capability.path,
            capability.tlsFingerprintSha256, PRINT_TIMEOUT_MS, request, file
        )
        // Any status outside the success range turns into a failure carrying the printer's status
        // text.
        if (!response.success) error("La impresora rechazó el trabajo: ${statusText(response)}")
        PrintResponse(success = true)
    }

    /**
     * The request asks only for the attributes that discover reads back into Capability.
     */
    private fun getPrinterAttributes(scheme: String, host: String, port: Int): ByteArray = IppWriter(OP_GET_PRINTER_ATTRIBUTES).apply {
        group(TAG_OPERATION)
        operationBasics(scheme, host, port, PATH)
        values(TAG_KEYWORD, "requested-attributes", REQUESTED_ATTRIBUTES)
    }.finish()

    /**
     * Example: status-message "busy" with code 0x0507 gives "busy (0x0507)". Without a
     * status-message the text starts with "estado IPP".
     */
    private fun statusText(response: Response): String =
        (response.string("status-message") ?: "estado IPP") + " (0x%04x)".format(response.statusCode)

    private fun send(
        scheme: String,
        host: String,
        port: Int,
        path: String,
        expectedFingerprint: String?,
        timeoutMs: Int,
        request: ByteArray,
        document: File?
    ): Response {
        val connection = URL(scheme, host, port, path).openConnection() as HttpURLConnection
        // The trust manager is created per call, so its seen and mismatch fields hold only this
        // connection's handshake.
        val trust = FingerprintTrustManager(expectedFingerprint)
        if (connection is HttpsURLConnection) {
            // The custom SSLContext is installed before any I/O, because the handshake happens on
            // the first write.
            connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory
            // The certificate names no host we can check; the fingerprint stands in for it.
            connection.setHostnameVerifier { _, _ -> true }
        }
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.setRequestProperty("Content-Type", "application/ipp")
            // The declared length is the IPP header plus the document's file size, and it must
            // match the bytes actually written, or the stream fails.
            connection.setFixedLengthStreamingMode(request.size + (document?.length() ?: 0L))
            try {
                connection.outputStream.use { out ->
                    out.write(request)
                    document?.inputStream()?.use { it.copyTo(out) }
                }
            } catch (e: Exception) {
                // The handshake error surfaces as a different exception type. Rethrowing the
                // stored mismatch keeps it a FingerprintMismatch, which discover re-throws instead
                // of falling back to http.
                trust.mismatch?.let { throw it }
                throw e
            }
            val code = connection.responseCode
            // A non-2xx HTTP status fails before any IPP parsing, for example "HTTP 404".
            if (code !in 200..299) error("HTTP $code")
            // trust.seen is null over http because checkServerTrusted never runs there.
            return connection.inputStream.use { parse(it, trust.seen) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The response layout is: version (2 bytes), status (2), request-id (4), then tagged
     * attributes until the end tag or end of stream.
     */
    private fun parse(input: InputStream, fingerprint: String?): Response {
        val data = DataInputStream(input.buffered())
        data.readUnsignedShort() // version
        val status = data.readUnsignedShort()
        data.readInt() // request-id
        val attributes = linkedMapOf<String, MutableList<Any>>()
        var last: MutableList<Any>? = null
        while (true) {
            val tag = data.read()
            if (tag < 0 || tag == TAG_END) break
            // Delimiter tags below 0x10 only separate groups. All groups are merged into one map,
            // so a name repeated in a later group appends to the earlier list.
            if (tag < 0x10) continue // a new attribute group begins
            val name = String(data.readNBytes(data.readUnsignedShort()), Charsets.UTF_8)
            val raw = data.readNBytes(data.readUnsignedShort())
            val value: Any = when (tag) {
                // Integers and enums are 4-byte big-endian. Any other length is kept as raw bytes.
                TAG_INTEGER, TAG_ENUM -> if (raw.size == 4) DataInputStream(raw.inputStream()).readInt() else raw
                TAG_BOOLEAN -> raw.firstOrNull()?.toInt() == 1
                TAG_TEXT_LANG, TAG_NAME_LANG -> withLanguage(raw)
                in 0x41..0x49 -> String(raw, Charsets.UTF_8)
                else -> raw
            }
            // An empty name adds another value to the attribute before it.
            if (name.isNotEmpty()) last = attributes.getOrPut(name) { mutableListOf() }
            // A value with an empty name before any named attribute is dropped, because last is
            // still null at that point.
            last?.add(value)
        }
        return Response(status, attributes, fingerprint)
    }

    /**
     * The value holds a language and a text, each preceded by a 2-byte length. Only the text is
     * returned: bytes 00 02 'e' 's' 00 04 'h' 'o' 'l' 'a' give "hola".
     */
    private fun withLanguage(raw: ByteArray): String {
        val data = DataInputStream(raw.inputStream())
        data.skipNBytes(data.readUnsignedShort().toLong())
        return String(data.readNBytes(data.readUnsignedShort()), Charsets.UTF_8)
    }

    /**
     * Builds one request in memory. The header is version 0x0200 (IPP 2.0), the operation id and a
     * fixed request-id of 1. Call group before its attributes, and call finish last, because it
     * appends the end tag.
     */
    private class IppWriter(operation: Int) {
        private val bytes = ByteArrayOutputStream()
        private val out = DataOutputStream(bytes)

        init {
            out.writeShort(0x0200)
            out.writeShort(operation)
            out.writeInt(1)
        }

        fun group(tag: Int) = out.writeByte(tag)

        fun operationBasics(scheme: String, host: String, port: Int, path: String) {
            attr(TAG_CHARSET, "attributes-charset", "utf-8")
            attr(TAG_LANGUAGE, "attributes-natural-language", "es")
            attr(TAG_URI, "printer-uri", "${if (scheme == "https") "ipps" else "ipp"}://$host:$port$path")
            attr(TAG_NAME, "requesting-user-name", "android")
        }

        fun attr(tag: Int, name: String, value: String) = raw(tag, name, value.toByteArray(Charsets.UTF_8))

        /**
         * Writes every value after the first with an empty name, which is how IPP encodes a
         * multi-valued attribute.
         */
        fun values(tag: Int, name: String, values: List<String>) =
            values.forEachIndexed { i, value -> raw(tag, if (i == 0) name else "", value.toByteArray(Charsets.UTF_8)) }

        /**
         * Writes a big-endian 4-byte value, for example copies 2 becomes 00 00 00 02.
         */
        fun int(tag: Int, name: String, value: Int) =
            raw(tag, name, byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte()))

        /**
         * Each attribute is a tag byte, a 2-byte name length, the name, a 2-byte value length and
         * the value.
         */
        private fun raw(tag: Int, name: String, value: ByteArray) {
            out.writeByte(tag)
            out.writeShort(name.length)
            out.write(name.toByteArray(Charsets.UTF_8))
            out.writeShort(value.size)
            out.write(value)
        }

        fun finish(): ByteArray {
            out.writeByte(TAG_END)
            return bytes.toByteArray()
        }
    }

    /**
     * Extends CertificateException so it can be thrown from checkServerTrusted and also recognised
     * later in send and discover.
     */
    private class FingerprintMismatch(message: String) : CertificateException(message)

    /** Accepts the printer's self-signed certificate, and only the expected one when a fingerprint is stored. */
    private class FingerprintTrustManager(private val expected: String?) : X509TrustManager {
        /**
         * seen and mismatch are written during the handshake and read by send once the write
         * finishes.
         */
        var seen: String? = null
        var mismatch: FingerprintMismatch? = null

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
            // The fingerprint is SHA-256 of the leaf certificate (the chain's first entry) as
            // uppercase hex with no separators. The expected value may contain colons; they are
            // stripped and the case is ignored when comparing.
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(chain.first().encoded)
                .joinToString("") { "%02X".format(it) }
            seen = fingerprint
            // With no expected fingerprint, any certificate passes and only its fingerprint is
            // recorded.
            if (expected != null && !expected.replace(":", "").equals(fingerprint, ignoreCase = true)) {
                throw FingerprintMismatch("El certificado TLS de la impresora cambió").also { mismatch = it }
            }
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val PATH = "/ipp/print"
        /**
         * Each timeout applies to both connect and read: 4 s for discovery, 60 s for printing.
         */
        const val DISCOVER_TIMEOUT_MS = 4_000
        const val PRINT_TIMEOUT_MS = 60_000
        /**
         * IPP operation ids: 0x0002 is Print-Job and 0x000B is Get-Printer-Attributes.
         */
        const val OP_PRINT_JOB = 0x0002
        const val OP_GET_PRINTER_ATTRIBUTES = 0x000B
        /**
         * Group and value tags follow the RFC 8010 encoding. 0x41–0x49 are the string-like tags
         * that parse decodes as UTF-8.
         */
        const val TAG_OPERATION = 0x01
        const val TAG_JOB = 0x02
        const val TAG_END = 0x03
        const val TAG_INTEGER = 0x21
        const val TAG_BOOLEAN = 0x22
        const val TAG_ENUM = 0x23
        const val TAG_TEXT_LANG = 0x35
        const val TAG_NAME_LANG = 0x36
        const val TAG_NAME = 0x42
        const val TAG_KEYWORD = 0x44
        const val TAG_URI = 0x45
        const val TAG_CHARSET = 0x47
        const val TAG_LANGUAGE = 0x48
        const val TAG_MIME = 0x49
        val REQUESTED_ATTRIBUTES = listOf(
            "document-format-supported", "media-supported", "sides-supported", "print-color-mode-supported",
            "ipp-versions-supported", "printer-make-and-model", "printer-name"
        )
    }
}
