/*
 * Checks rules below the UI. IppClient must report printer rejections and failed discoveries with
 * their messages. DirectPrintEngine must refuse an out-of-range copy count and an unreachable
 * printer. DocumentNormalizer picks a job's status and extension from the given type or the file
 * name. PrinterDeviceRepository merges devices that share a host and keeps one printer active
 * after a delete.
 */
package com.ralretro.impresorasandroid

import android.net.Uri
import com.ralretro.impresorasandroid.data.PrinterDeviceRepository
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintTicket
import com.ralretro.impresorasandroid.model.PrinterDevice
import com.ralretro.impresorasandroid.model.PrinterEndpoint
import com.ralretro.impresorasandroid.model.PrinterEndpointKind
import com.ralretro.impresorasandroid.print.DirectPrintEngine
import com.ralretro.impresorasandroid.print.DocumentNormalizer
import com.ralretro.impresorasandroid.print.IppClient
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun ippErrorsCarryThePrintersAnswer() {
        val client = IppClient()
        // The printer on JPEG_PORT is found over https, and then refuses a PDF job.
        val jpegOnly = client.discover(lanHost, JPEG_PORT).getOrThrow()
        assertEquals("https", jpegOnly.transportScheme)
        val refused = client.printFile(jpegOnly, writePdf(File(context.cacheDir, "x.pdf")), "application/pdf", PrintTicket(), "x")
        assertTrue(refused.exceptionOrNull()?.message, refused.exceptionOrNull()!!.message!!.startsWith("La impresora rechazó el trabajo"))

        // Binding port 0 and closing it at once yields a port nobody listens on, so discovery
        // fails on both schemes and names both in its message.
        val closedPort = ServerSocket(0).use { it.localPort }
        val nothing = client.discover(lanHost, closedPort)
        assertTrue(nothing.exceptionOrNull()!!.message!!.let { it.contains("HTTPS:") && it.contains("HTTP:") })
    }

    @Test
    fun engineRefusesBadTicketsAndUnknownPrinters() {
        val device = PrinterDevice("d", "Prueba", lanHost, listOf(PrinterEndpoint(PrinterEndpointKind.IPP, lanHost, COLOR_PORT)))
        val pdf = writePdf(File(context.cacheDir, "ticket.pdf"))
        // 100 is one above the allowed range of 1 to 99.
        assertEquals("Las copias deben estar entre 1 y 99", DirectPrintEngine().printPdf(device, pdf, PrintTicket(copies = 100)).exceptionOrNull()?.message)
        val closedPort = ServerSocket(0).use { it.localPort }
        // Same device, but its only endpoint points at a closed port.
        val unreachable = DirectPrintEngine().printPdf(device.copy(endpoints = listOf(PrinterEndpoint(PrinterEndpointKind.IPP, lanHost, closedPort))), pdf)
        assertTrue(unreachable.exceptionOrNull()!!.message!!.startsWith("No encontré IPP/IPPS en $lanHost."))
    }

    @Test
    fun normalizerNamesTypesAndKinds() {
        val normalizer = DocumentNormalizer(context)
        // No extension: the type the sender gave decides, and the job file gets its extension.
        val unnamed = File(context.cacheDir, "recibido").apply { writePdf(this) }
        val job = normalizer.fromUri(Uri.fromFile(unnamed), "application/pdf")
        assertEquals(JobStatus.READY to "pdf", job.status to File(job.localPath).extension)
        // A batch type such as */* decides nothing.
        val unknown = File(context.cacheDir, "recibido2").apply { writeText("?") }
        // The file has no extension and the type is a wildcard, so nothing decides the kind and
        // the call fails.
        assertTrue(runCatching { normalizer.fromUri(Uri.fromFile(unknown), "*/*") }.isFailure)
        // A missing file with no type fails with a message naming the file.
        val missing = runCatching { normalizer.fromUri(Uri.fromFile(File(context.cacheDir, "no.pdf")), null) }
        assertEquals("No se pudo leer no.pdf", missing.exceptionOrNull()?.message)
        // Despite the wildcard type, the xlsx extension marks the job as needing conversion.
        val spreadsheet = normalizer.fromUri(Uri.fromFile(File(context.cacheDir, "tabla.xlsx").apply { writeText("x") }), "*/*")
        assertEquals(JobStatus.NEEDS_CONVERSION, spreadsheet.status)
    }

    @Test
    fun repositoryMergesByHostAndKeepsAnActivePrinter() {
        val repo = PrinterDeviceRepository(context)
        val first = repo.upsert(repo.createManual("Oficina", "oficina.lan"))
        val other = repo.upsert(repo.createManual("Casa", "casa.lan"))
        // Shares the first device's host, so it merges into it: the stored id and name are kept,
        // and the new IPPS endpoint joins the endpoints already stored for that host, three in
        // all.
        val rediscovered = repo.upsert(PrinterDevice("net-oficina-lan", "Impresora oficina.lan", "oficina.lan", listOf(PrinterEndpoint(PrinterEndpointKind.IPPS, "oficina.lan", 631, "/ipp/print"))))
        assertEquals(first.id to "Oficina", rediscovered.id to rediscovered.name)
        assertEquals(3, rediscovered.endpoints.size)
        // The first device saved is still active after two more upserts.
        assertEquals(first.id, repo.getActiveOrNull()?.id)
        // Deleting the active device hands the active role to the one that remains.
        repo.delete(first.id)
        assertEquals(other.id, repo.getActiveOrNull()?.id)
    }
}
