/*
 * Covers MainActivity's queue screen: its empty state, cleanup of jobs older than 24 h, importing
 * picked and shared files, selection and copies limits, clearing manual jobs, and the guards
 * around printing. Tests set up state through JobRepository before start, then click views and
 * check the status texts, the stored jobs and the files on disk.
 */
package com.ralretro.impresorasandroid

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.ralretro.impresorasandroid.data.JobRepository
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume, so start-up work has already run when the activity is
     * returned.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * A one-byte file is written so the job's file exists. ageMs moves createdAt into the past to
     * trigger age-based cleanup.
     */
    private fun job(name: String, mime: String, autoLoaded: Boolean = false, ageMs: Long = 0L): PrintJobItem {
        val file = File(context.filesDir, "jobs/$name").apply { parentFile?.mkdirs(); writeText("x") }
        return PrintJobItem(name, name, mime, file.absolutePath, System.currentTimeMillis() - ageMs, JobStatus.READY, autoLoaded = autoLoaded)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds a fresh row view from the adapter and clicks it, so the row's click handling must be
     * attached in getView.
     */
    private fun MainActivity.tapRow(position: Int) {
        val list = findViewById<ListView>(R.id.listJobs)
        list.adapter.getView(position, null, list).performClick()
    }

    @Test
    fun opensWithEmptyQueue() {
        val activity = start()
        assertEquals("Sin impresora configurada", activity.text(R.id.txtPrinterDetail))
        assertEquals("0 seleccionados", activity.text(R.id.txtSelectedCount))
        for ((id, word) in listOf(R.id.btnAddFiles to "+ ARCHIVOS", R.id.btnClear to "LIMPIAR", R.id.btnPhotoStudio to "ESTUDIO DE FOTOS")) {
            assertEquals(word, activity.findViewById<Button>(id).text.toString())
        }
    }

    @Test
    fun jobsOlderThanADayLeaveWithTheirFiles() {
        // 25 h is past the 24 h limit, so only this job and its file are removed.
        val old = job("viejo.pdf", "application/pdf", ageMs = 25L * 60 * 60 * 1000)
        val fresh = job("nuevo.pdf", "application/pdf")
        JobRepository(context).save(listOf(old, fresh))
        val activity = start()
        assertEquals("Privacidad: se limpiaron 1 trabajo(s) de más de 24 h.", activity.text(R.id.txtStatus))
        assertFalse(File(old.localPath).exists())
        assertEquals(listOf("nuevo.pdf"), JobRepository(context).load().map { it.displayName })
    }

    @Test
    fun pickedFilesBecomeJobsAndUnreadableOnesCountAsErrors() {
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        // The zip has no supported type, so it is the one counted in "1 error(es)"; the other
        // three become jobs.
        val files = listOf(
            writePdf(File(dir, "factura.pdf")),
            writeJpeg(File(dir, "foto.jpg"), android.graphics.Color.RED),
            writeDocx(File(dir, "carta.docx"), "Hola"),
            File(dir, "notas.zip").apply { writeText("zip") }
        )
        val activity = start()
        activity.findViewById<Button>(R.id.btnAddFiles).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Multiple URIs arrive in ClipData, as a multi-select document picker returns them.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        waitUntil { activity.text(R.id.txtStatus).contains("error(es)") }
        assertTrue(activity.text(R.id.txtStatus).contains("3 archivo(s) listo(s) • 1 foto(s) • 1 Word/Office • 1 error(es)"))
        assertEquals("3 seleccionados", activity.text(R.id.txtSelectedCount))
        val byName = JobRepository(context).load().associate { it.displayName to it.status }
        assertEquals(mapOf("factura.pdf" to JobStatus.READY, "foto.jpg" to JobStatus.READY, "carta.docx" to JobStatus.NEEDS_CONVERSION), byName)
    }

    @Test
    fun sharedFilesAndTextJoinTheQueue() {
        val pdf = writePdf(File(context.cacheDir, "shared/compartido.pdf"))
        val fileShare = start(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)))
        waitUntil { fileShare.text(R.id.txtStatus).startsWith("Compartido desde WhatsApp / otra app • 1 archivo(s)") }

        val textShare = start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lista de compras\nPan\nLeche"))
        // Text shared as text/plain becomes a PDF job; a three-line list fits on one page.
        waitUntil { textShare.text(R.id.txtStatus) == "Texto preparado para imprimir." }
        val textJob = JobRepository(context).load().first { it.displayName != "compartido.pdf" }
        assertEquals("application/pdf", textJob.mimeType)
        Loader.loadPDF(File(textJob.localPath)).use { assertEquals(1, it.numberOfPages) }
    }

    @Test
    fun selectionCopiesAndClear() {
        val auto = job("descarga.pdf", "application/pdf", autoLoaded = true)
        val manualA = job("a.pdf", "application/pdf")
        val manualB = job("b.jpg", "image/jpeg")
        JobRepository(context).save(listOf(auto, manualA, manualB))
        val activity = start()

        // Tapping toggles selection: rows 0 and 1 give 2 selected, and tapping row 0 again leaves
        // 1.
        activity.tapRow(0)
        activity.tapRow(1)
        assertEquals("2 seleccionados", activity.text(R.id.txtSelectedCount))
        assertEquals("2 trabajos seleccionados", activity.text(R.id.txtCurrentJobName))
        activity.tapRow(0)
        assertEquals("1 seleccionado", activity.text(R.id.txtSelectedCount))

        // Minus at 1 stays at 1, and 120 plus taps stop at 99.
        activity.findViewById<Button>(R.id.btnCopiesMinus).performClick()
        assertEquals("1", activity.text(R.id.txtCopiesValue))
        repeat(120) { activity.findViewById<Button>(R.id.btnCopiesPlus).performClick() }
        assertEquals("99", activity.text(R.id.txtCopiesValue))

        activity.findViewById<Button>(R.id.btnClear).performClick()
        // Clear removes manual jobs and their files, and keeps the autoLoaded one.
        assertEquals("Trabajos manuales limpiados • se conservan los 10 últimos de Descargas.", activity.text(R.id.txtStatus))
        assertFalse(File(manualA.localPath).exists())
        assertFalse(File(manualB.localPath).exists())
        assertTrue(File(auto.localPath).exists())
        assertEquals(listOf("descarga.pdf"), JobRepository(context).load().map { it.displayName })
    }

    @Test
    fun mixedKindsAreRefusedAndNoPrinterOpensSettings() {
        JobRepository(context).save(listOf(job("a.pdf", "application/pdf"), job("b.jpg", "image/jpeg")))
        val activity = start()
        // With no printer set, quick print opens SettingsActivity instead of printing.
        activity.findViewById<Button>(R.id.btnQuickPrint).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activePrinter(context)
        activity.tapRow(0)
        activity.tapRow(1)
        activity.findViewById<Button>(R.id.btnQuickPrint).performClick()
        // A PDF and a JPEG selected together are refused with the "Separa los trabajos" dialog.
        assertEquals("Separa los trabajos", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun androidPrintWritesTheSelectedPdf() {
        val pdf = writePdf(File(context.filesDir, "jobs/manual.pdf"))
        JobRepository(context).save(listOf(PrintJobItem("m", "manual.pdf", "application/pdf", pdf.absolutePath, System.currentTimeMillis(), JobStatus.READY)))
        val activity = start()
        activity.findViewById<Button>(R.id.btnAndroidPrint).performClick()
        // With nothing selected, the Android print fallback only shows a toast.
        assertEquals("El respaldo Android requiere un PDF listo.", ShadowToast.getTextOfLatestToast())

        activity.tapRow(0)
        activity.findViewById<Button>(R.id.btnAndroidPrint).performClick()
        // The selected PDF is copied byte for byte to cacheDir/print under its display name.
        assertArrayEquals(pdf.readBytes(), File(context.cacheDir, "print/manual.pdf").readBytes())
    }
}
