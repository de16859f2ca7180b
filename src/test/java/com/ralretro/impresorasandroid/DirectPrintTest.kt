/*
 * Drives MainActivity end to end for quick printing. Each test sets a printer with activePrinter,
 * stores one job through JobRepository, and then calls printSelected. It waits on the status text
 * and checks the stored job plus the newest files returned by spooled and their jobEnv values.
 */
package com.ralretro.impresorasandroid

import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ralretro.impresorasandroid.data.JobRepository
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectPrintTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The job id is the file name without its extension. Saving a one-element list makes it the
     * only queued job.
     */
    private fun queued(file: File, mime: String, status: JobStatus = JobStatus.READY): PrintJobItem {
        val item = PrintJobItem(file.nameWithoutExtension, file.name, mime, file.absolutePath, System.currentTimeMillis(), status)
        JobRepository(context).save(listOf(item))
        return item
    }

    /**
     * The single copies-plus tap raises the count from its default of 1, which is why the tests
     * expect 2 copies, or 4 files for a two-page job.
     */
    private fun printSelected(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.widget.ListView>(R.id.listJobs).let { list ->
            list.adapter.getView(0, null, list).performClick()
        }
        activity.findViewById<Button>(R.id.btnCopiesPlus).performClick()
        activity.findViewById<Button>(R.id.btnQuickPrint).performClick()
        return activity
    }

    @Test
    fun pdfIsAcceptedWithTheCopiesAsked() {
        activePrinter(context)
        // The count is taken before printing, so files left by earlier tests are not mistaken for
        // this job.
        val before = spooled("Color").size
        queued(writePdf(File(context.filesDir, "jobs/informe.pdf")), "application/pdf")
        val activity = printSelected()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        waitUntil { status.text.contains("aceptado(s)") }
        assertEquals(JobStatus.ACCEPTED, JobRepository(context).load().single().status)
        // The test waits for both the new file and its non-empty environment before reading
        // IPP_COPIES.
        waitUntil { spooled("Color").size > before && jobEnv(spooled("Color").last()).isNotEmpty() }
        assertEquals("2", jobEnv(spooled("Color").last())["IPP_COPIES"])
    }

    @Test
    fun colourTicketToMonochromePrinterEndsInError() {
        activePrinter(context, MONO_PORT)
        queued(writePdf(File(context.filesDir, "jobs/color.pdf")), "application/pdf")
        val activity = printSelected()
        waitUntil { activity.findViewById<TextView>(R.id.txtStatus).text.contains("con error") }
        val job = JobRepository(context).load().single()
        assertEquals(JobStatus.ERROR, job.status)
        // endsWith allows a prefix before the message; the job message is passed as the assertion
        // text.
        assertTrue(job.message, job.message.endsWith("Esta impresora no anuncia impresión a color"))
    }

    @Test
    fun jpegOnlyPrinterGetsOneJpegPerPageAndCopy() {
        activePrinter(context, JPEG_PORT)
        val before = spooled("Jpeg").size
        // Two pages × 2 copies gives 4 JPEG files, each sent with copies 1. The number after the
        // last '_' in each name sorts to [1, 1, 2, 2].
        queued(writePdf(File(context.filesDir, "jobs/dos.pdf"), pages = 2), "application/pdf")
        val activity = printSelected()
        waitUntil { activity.findViewById<TextView>(R.id.txtStatus).text.contains("aceptado(s)") }
        waitUntil { spooled("Jpeg").size == before + 4 }
        spooled("Jpeg").takeLast(4).forEach {
            assertTrue(it.name, it.name.endsWith(".jpg"))
            assertEquals("1", jobEnv(it)["IPP_COPIES"])
        }
        assertEquals(listOf(1, 1, 2, 2), spooled("Jpeg").takeLast(4).map { it.nameWithoutExtension.substringAfterLast('_').toInt() }.sorted())
    }

    @Test
    fun docxIsConvertedOnThePhoneAndPrinted() {
        activePrinter(context)
        val before = spooled("Color").size
        // The job is stored as NEEDS_CONVERSION; after printing it is expected to be renamed
        // carta.pdf and marked ACCEPTED.
        queued(writeDocx(File(context.filesDir, "jobs/carta.docx"), "Estimado cliente"), "application/vnd.openxmlformats-officedocument.wordprocessingml.document", JobStatus.NEEDS_CONVERSION)
        val activity = printSelected()
        waitUntil { activity.findViewById<TextView>(R.id.txtStatus).text.contains("aceptado(s)") }
        val job = JobRepository(context).load().single()
        assertEquals("carta.pdf" to JobStatus.ACCEPTED, job.displayName to job.status)
        waitUntil { spooled("Color").size > before }
        // The first five bytes must be the "%PDF-" signature, which shows the spooled file is the
        // converted PDF.
        assertTrue(spooled("Color").last().readBytes().decodeToString(0, 5) == "%PDF-")
    }
}
