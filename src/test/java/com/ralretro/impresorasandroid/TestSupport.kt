/*
 * Shared helpers for the Robolectric tests. They provide the LAN host and ports, spool locations
 * read from system properties, and a wait that drains the main looper between checks. They also
 * set up the active printer and the emulated Wi-Fi link, and write PDF, ZIP-based DOCX and ODT,
 * and JPEG files. Others list the documents a printer spooled, in job-id order, and read each
 * one's environment file. ConverterService runs the converter as a child java process that lives
 * as long as a use block.
 */
package com.ralretro.impresorasandroid

import android.content.Context
import android.os.Looper
import com.ralretro.impresorasandroid.data.PrinterDeviceRepository
import com.ralretro.impresorasandroid.model.PrinterDevice
import com.ralretro.impresorasandroid.model.PrinterEndpoint
import com.ralretro.impresorasandroid.model.PrinterEndpointKind
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The test LAN's host (the run's network namespace) and the printers .ci/test starts there. */
val lanHost: String get() = System.getProperty("lan.host") ?: "127.0.0.1"
/**
 * The port activePrinter uses by default.
 */
const val COLOR_PORT = 631
const val MONO_PORT = 8631
const val JPEG_PORT = 9631

/**
 * Throws if printer.spool is unset; each printer has its own subdirectory, such as "Color".
 */
fun spoolDir(printer: String): File = File(System.getProperty("printer.spool") ?: error("printer.spool not set"), printer)

/** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
    // Multiplying by 1000L keeps the deadline in Long arithmetic.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        // Runs the callbacks posted so far before checking, then sleeps 50 ms so worker threads
        // can make progress.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    // The condition never held before the deadline, so the test fails with an assertion error.
    fail("condition not met within $seconds s")
}

/**
 * The id is derived from the port, so calling again with the same port upserts the same device
 * rather than adding one.
 */
fun activePrinter(context: Context, port: Int = COLOR_PORT, name: String = "Prueba"): PrinterDevice {
    val repo = PrinterDeviceRepository(context)
    val device = repo.upsert(
        PrinterDevice(
            id = "test-$port",
            name = name,
            host = lanHost,
            endpoints = listOf(PrinterEndpoint(PrinterEndpointKind.IPP, lanHost, port, "/ipp/print"))
        )
    )
    // Uses the id upsert returned, which can differ from "test-$port" when an existing device on
    // the same host absorbs this one.
    repo.setActive(device.id)
    return device
}

fun writePdf(file: File, pages: Int = 1): File {
    // Creates nested folders such as jobs/ before writing.
    file.parentFile?.mkdirs()
    PDDocument().use { doc ->
        repeat(pages) { doc.addPage(PDPage()) }
        doc.save(file)
    }
    return file
}

fun writeZip(file: File, entries: Map<String, String>): File {
    file.parentFile?.mkdirs()
    // Entries are written in the map's insertion order, which mapOf keeps.
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return file
}

/**
 * The text is placed in the XML as is, so callers pass plain words without markup characters.
 */
fun writeDocx(file: File, text: String): File = writeZip(
    file,
    mapOf(
        "word/document.xml" to """<?xml version="1.0" encoding="UTF-8"?>
            <w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
            <w:body><w:p><w:r><w:t>$text</w:t></w:r></w:p></w:body></w:document>"""
    )
)

/** Documents the printer kept (-k), by job id, without its output (.prn) and the job command's .env files. */
fun spooled(printer: String): List<File> =
    spoolDir(printer).listFiles().orEmpty().filter { it.extension != "env" && it.extension != "prn" }
        .sortedBy { it.name.substringBefore('-').toInt() }

/**
 * Reads the document's sibling .env file as key=value lines, splitting at the first '='. A missing
 * file gives an empty map, a later duplicate key wins, and a line without '=' maps to itself.
 */
fun jobEnv(document: File): Map<String, String> =
    File(document.path + ".env").takeIf { it.exists() }?.readLines().orEmpty()
        .associate { it.substringBefore('=') to it.substringAfter('=') }

/**
 * The mimetype entry comes first, followed by the manifest and the content.
 */
fun writeOdt(file: File, text: String): File = writeZip(
    file,
    mapOf(
        "mimetype" to "application/vnd.oasis.opendocument.text",
        "META-INF/manifest.xml" to """<?xml version="1.0" encoding="UTF-8"?>
            <manifest:manifest xmlns:manifest="urn:oasis:names:tc:opendocument:xmlns:manifest:1.0" manifest:version="1.2">
            <manifest:file-entry manifest:full-path="/" manifest:media-type="application/vnd.oasis.opendocument.text"/>
            <manifest:file-entry manifest:full-path="content.xml" manifest:media-type="text/xml"/></manifest:manifest>""",
        "content.xml" to """<?xml version="1.0" encoding="UTF-8"?>
            <office:document-content xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
            xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0" office:version="1.2">
            <office:body><office:text><text:p>$text</text:p></office:text></office:body></office:document-content>"""
    )
)

fun writeJpeg(file: File, color: Int): File {
    file.parentFile?.mkdirs()
    // A solid 120 by 80 image in the given colour, saved at JPEG quality 90.
    val bitmap = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/** Gives the phone the test LAN's /24 as its Wi-Fi address, as Android's ConnectivityManager would. */
fun joinTestLan(context: Context, linked: Boolean = true) {
    // The host must resolve to an address bound to one of this machine's interfaces.
    val lan = java.net.InetAddress.getByName(lanHost)
    // A subnet scan runs only where the test LAN is this machine's own (the run's namespace).
    if (java.net.NetworkInterface.getByInetAddress(lan) == null) fail("$lanHost is not local: run the tests through .ci/test")
    val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)
    val properties = android.net.LinkProperties()
    if (linked) properties.addLinkAddress(android.net.LinkAddress(lanHost.substringBeforeLast('.') + ".1/24"))
    // The properties apply to the active network, which is the one the app reads.
    shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, properties)
}

/** The converter PC service stand-in (stubs/), on port 8787 of the test LAN. */
class ConverterService(token: String = "") : AutoCloseable {
    /**
     * Launches a single-file java program with port 8787 and the token, an empty string by
     * default, and sends all its output to target/converter.log.
     */
    private val process = ProcessBuilder("java", "stubs/OfficeConverterService.java", "8787", token)
        .redirectErrorStream(true).redirectOutput(File("target/converter.log")).start()

    /**
     * The constructor blocks until the port accepts connections, so tests can use the service
     * right away.
     */
    init {
        waitFor(open = true)
    }

    /**
     * Tries a connection up to 200 times, 100 ms apart, about 20 seconds in all, and returns once
     * reachability matches the wanted state.
     */
    private fun waitFor(open: Boolean) {
        repeat(200) {
            val reachable = runCatching { java.net.Socket(lanHost, 8787).close() }.isSuccess
            if (reachable == open) return
            Thread.sleep(100)
        }
        fail("converter stand-in did not ${if (open) "start" else "stop"}")
    }

    /**
     * Waits for the process to exit and the port to close, so the next test can bind 8787 again.
     */
    override fun close() {
        process.destroy()
        process.waitFor()
        waitFor(open = false)
    }
}
