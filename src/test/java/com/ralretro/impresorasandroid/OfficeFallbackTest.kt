/*
 * Drives MainActivity's quick-print path on a queued OpenDocument text job and checks the three
 * ways Office conversion can end. When a converter answers on the LAN, the job becomes a PDF that
 * reaches the colour printer's spool. With no converter, the job keeps needing conversion and a
 * dialog opens. With a mismatched token, the HTTP 401 is recorded in the job's message. Every test
 * starts from the single job queued in queueOdt, so printOdt can select it as row 0.
 */
package com.ralretro.impresorasandroid

import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.ralretro.impresorasandroid.data.ConversionSettings
import com.ralretro.impresorasandroid.data.ConversionSettingsRepository
import com.ralretro.impresorasandroid.data.JobRepository
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Office formats the phone can't convert go to the converter PC service (its stand-in in stubs/). */
@RunWith(RobolectricTestRunner::class)
class OfficeFallbackTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test: joins the LAN, registers the active printer on COLOR_PORT, and saves
     * one job marked NEEDS_CONVERSION, so quick print must pass through conversion first.
     */
    @Before
    fun queueOdt() {
        joinTestLan(context)
        activePrinter(context)
        val odt = writeOdt(File(context.filesDir, "jobs/acta.odt"), "Acta de la reunión")
        JobRepository(context).save(listOf(PrintJobItem("acta", "acta.odt", "application/vnd.oasis.opendocument.text", odt.absolutePath, System.currentTimeMillis(), JobStatus.NEEDS_CONVERSION)))
    }

    private fun printOdt(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listJobs)
        // Clicking the row selects the job, and the quick-print button then acts on that
        // selection.
        list.adapter.getView(0, null, list).performClick()
        activity.findViewById<Button>(R.id.btnQuickPrint).performClick()
        return activity
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.txtStatus).text.toString()

    @Test
    fun converterIsFoundAndItsPdfPrinted() {
        // Counts the spool first, so the later wait sees a new document even when earlier runs
        // left files there.
        val before = spooled("Color").size
        ConverterService().use {
            val activity = printOdt()
            // The wait stays inside use, so the service keeps running until the app has finished
            // converting and printing, for up to 180 seconds.
            waitUntil(180) { activity.status().contains("aceptado(s)") }
        }
        // No URL was saved in this test, so finding this one stored shows the app located the
        // converter on its own.
        assertEquals("http://$lanHost:8787/convert", ConversionSettingsRepository(context).load().url)
        val job = JobRepository(context).load().single()
        assertEquals(listOf("acta.pdf", "application/pdf", "ACCEPTED"), listOf(job.displayName, job.mimeType, job.status.name))
        waitUntil { spooled("Color").size > before }
        // The first five bytes match the PDF header, so what was spooled is the converted PDF.
        assertEquals("%PDF-", spooled("Color").last().readBytes().decodeToString(0, 5))
    }

    @Test
    fun withNoConverterTheAdvancedDialogShows() {
        val activity = printOdt()
        waitUntil { activity.status() == "Este formato necesita compatibilidad Office avanzada." }
        assertEquals("Formato Office avanzado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(JobStatus.NEEDS_CONVERSION, JobRepository(context).load().single().status)
    }

    @Test
    fun aWrongTokenEndsInTheJobsMessage() {
        // The stored token "otro" differs from the "secreto" the service expects, so the
        // conversion request is refused.
        ConversionSettingsRepository(context).save(ConversionSettings("http://$lanHost:8787/convert", "otro"))
        ConverterService(token = "secreto").use {
            val activity = printOdt()
            waitUntil(60) { activity.status() == "No se pudo preparar el documento Office." }
        }
        val job = JobRepository(context).load().single()
        assertTrue(job.message, job.message.startsWith("Conversión: FENIX Convert HTTP 401"))
    }
}
