/*
 * Talks HTTP to a conversion service described by ConversionSettings. It offers a quick GET health
 * check and a POST that streams a local file and saves the returned PDF. Both methods run inside
 * runCatching, so network and validation failures become false or a failed Result rather than
 * exceptions. The health URL comes from the same configured URL by swapping a trailing /convert
 * for /health.
 */
package com.ralretro.impresorasandroid.print

import com.ralretro.impresorasandroid.data.ConversionSettings
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class OfficeConverterClient {
    fun health(settings: ConversionSettings, timeoutMs: Int = 1_500): Boolean {
        // An unconfigured setting returns at once without any network call.
        if (!settings.configured) return false
        return runCatching {
            val base = URL(settings.url)
            val path = healthPath(base.path)
            // A port of -1, meaning none was given, makes URL use the scheme's default.
            val url = URL(base.protocol, base.host, base.port, path)
            val connection = url.openConnection() as HttpURLConnection
            connection.use {
                it.requestMethod = "GET"
                it.connectTimeout = timeoutMs
                it.readTimeout = timeoutMs
                it.setRequestProperty("Accept", "application/json")
                it.responseCode in 200..299
            }
        }.getOrDefault(false)
    }

    fun convertToPdf(
        input: File,
        originalName: String,
        mimeType: String,
        output: File,
        settings: ConversionSettings,
        timeoutMs: Int = 90_000,
    ): Result<File> = runCatching {
        require(settings.configured) { "FENIX Convert no está configurado" }
        require(input.exists()) { "El documento original ya no existe" }
        val connection = URL(settings.url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                connectTimeout = 12_000
                readTimeout = timeoutMs
                // A blank MIME type falls back to generic binary, so the header is never empty.
                setRequestProperty("Content-Type", mimeType.ifBlank { "application/octet-stream" })
                setRequestProperty("Accept", "application/pdf")
                // URL-encoded so names with spaces or non-ASCII characters fit in a header value.
                setRequestProperty("X-Filename", URLEncoder.encode(originalName, StandardCharsets.UTF_8.name()))
                if (settings.token.isNotBlank()) setRequestProperty("X-Fenix-Token", settings.token)
                // Streams the upload instead of buffering the whole file, so the bytes copied must
                // equal input.length().
                setFixedLengthStreamingMode(input.length())
            }
            connection.outputStream.buffered().use { out ->
                input.inputStream().buffered().use { it.copyTo(out) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // At most 400 characters of the server's error body go into the message.
                val detail = connection.errorStream?.bufferedReader()?.use { it.readText().take(400) }
                error("FENIX Convert HTTP $code" + if (detail.isNullOrBlank()) "" else ": $detail")
            }
            val contentType = connection.contentType.orEmpty().lowercase()
            // Without a PDF content type, only reject bodies too short to be a PDF
            if (!contentType.contains("pdf") && connection.contentLengthLong in 0..8) {
                error("El conversor no devolvió un PDF válido")
            }
            output.parentFile?.mkdirs()
            FileOutputStream(output).use { out ->
                connection.inputStream.buffered().use { it.copyTo(out) }
            }
            // The length header can be absent, so the written file is checked as well.
            require(output.length() > 8) { "El PDF convertido está vacío" }
            output
        } finally {
            connection.disconnect()
        }
    }

    private fun healthPath(path: String): String {
        // Example: "/api/convert" becomes "/api/health", while a blank path or any path not ending
        // in /convert yields "/health".
        val raw = path.ifBlank { "/convert" }
        return if (raw.endsWith("/convert")) "${raw.removeSuffix("/convert")}/health" else "/health"
    }
}

/**
 * Disconnects even when the block throws, for example while reading the response code.
 */
private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T = try {
    block(this)
} finally {
    disconnect()
}
