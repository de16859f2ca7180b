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
const val COLOR_PORT = 631
const val MONO_PORT = 8631
const val JPEG_PORT = 9631

fun spoolDir(printer: String): File = File(System.getProperty("printer.spool") ?: error("printer.spool not set"), printer)

/** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not met within $seconds s")
}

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
    repo.setActive(device.id)
    return device
}

fun writePdf(file: File, pages: Int = 1): File {
    file.parentFile?.mkdirs()
    PDDocument().use { doc ->
        repeat(pages) { doc.addPage(PDPage()) }
        doc.save(file)
    }
    return file
}

fun writeZip(file: File, entries: Map<String, String>): File {
    file.parentFile?.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return file
}

fun writeDocx(file: File, text: String): File = writeZip(
    file,
    mapOf(
        "word/document.xml" to """<?xml version="1.0" encoding="UTF-8"?>
            <w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
            <w:body><w:p><w:r><w:t>$text</w:t></w:r></w:p></w:body></w:document>"""
    )
)

/** Documents the printer kept (-k), newest last, without the .env files the job command writes. */
fun spooled(printer: String): List<File> =
    spoolDir(printer).listFiles().orEmpty().filter { !it.name.endsWith(".env") }.sortedBy { it.lastModified() }

fun jobEnv(document: File): Map<String, String> =
    File(document.path + ".env").takeIf { it.exists() }?.readLines().orEmpty()
        .associate { it.substringBefore('=') to it.substringAfter('=') }
