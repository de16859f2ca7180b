/*
 * Covers the photo studio flow. MainActivity, holding three queued JPEGs, starts
 * PhotoStudioActivity for a result. The studio lays out two photos per sheet, pages through the
 * preview, rejects a manual size that has no width, and either saves the PDF sheet back into
 * MainActivity's queue or prints it. openStudio builds both activities and keeps the request
 * intent so a test can hand the studio's result back to MainActivity. preview polls for the page
 * indicator because rendering finishes away from the main thread.
 */
package com.ralretro.impresorasandroid

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.ralretro.impresorasandroid.data.JobRepository
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import org.apache.pdfbox.Loader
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
class PhotoStudioTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by openStudio; receiveResult needs this same intent to match the pending request.
     */
    private lateinit var request: android.content.Intent

    /** MainActivity with three photos selected opens the studio, as ESTUDIO DE FOTOS does. */
    private fun openStudio(): Pair<MainActivity, PhotoStudioActivity> {
        val now = System.currentTimeMillis()
        // Three solid red, green and blue photos with timestamps one millisecond apart, so each
        // has a distinct time.
        val photos = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, color ->
            val file = writeJpeg(File(context.filesDir, "jobs/foto$i.jpg"), color)
            PrintJobItem("foto$i", file.name, "image/jpeg", file.absolutePath, now - i, JobStatus.READY)
        }
        JobRepository(context).save(photos)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<ListView>(R.id.listJobs)
        // Selects all three rows before opening the studio.
        repeat(3) { list.adapter.getView(it, null, list).performClick() }
        main.findViewById<Button>(R.id.btnPhotoStudio).performClick()
        // The intent MainActivity started for result is reused to launch the studio, as the system
        // would.
        request = shadowOf(main).nextStartedActivityForResult.intent
        val studio = Robolectric.buildActivity(PhotoStudioActivity::class.java, request).setup().get()
        studio.findViewById<Spinner>(R.id.spPhotosPerPage).setSelection(1) // 2 por hoja
        shadowOf(studio.mainLooper).idle() // the spinner reports the choice before the next tap
        return main to studio
    }

    private fun PhotoStudioActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PhotoStudioActivity.preview() {
        findViewById<Button>(R.id.btnGeneratePreview).performClick()
        waitUntil { text(R.id.txtPageIndicator).isNotEmpty() }
    }

    @Test
    fun previewPagesAndSaveBackToTheQueue() {
        val (main, studio) = openStudio()
        assertEquals("3 foto(s)", studio.text(R.id.txtPhotoCount))
        studio.preview()
        assertEquals("Página 1 de 2", studio.text(R.id.txtPageIndicator))
        val bitmap = (studio.findViewById<ImageView>(R.id.imgPreview).drawable as BitmapDrawable).bitmap
        // Samples the middle column at a quarter and three quarters of the height. With two photos
        // per sheet, the top half shows the red photo and the bottom half the green one. Three
        // photos at two per page give the two pages asserted above.
        val (top, bottom) = listOf(1, 3).map { bitmap.getPixel(bitmap.width / 2, bitmap.height * it / 4) }
        // The loose thresholds leave room for JPEG compression shifting the solid colours.
        assertTrue(Color.red(top) > 240 && Color.green(top) < 20 && Color.green(bottom) > 240 && Color.red(bottom) < 20)
        studio.findViewById<Button>(R.id.btnNextPage).performClick()
        assertEquals("Página 2 de 2", studio.text(R.id.txtPageIndicator))

        // Manual size with an empty width must raise a toast instead of generating; the switch is
        // turned off again so the next preview is valid.
        studio.findViewById<Switch>(R.id.swManualSize).isChecked = true
        studio.findViewById<Button>(R.id.btnGeneratePreview).performClick()
        assertEquals("Escribe el ancho manual en cm", ShadowToast.getTextOfLatestToast())
        studio.findViewById<Switch>(R.id.swManualSize).isChecked = false

        // A fresh preview is generated before saving; the next test shows save stays disabled
        // while the preview is stale.
        studio.preview()
        studio.findViewById<Button>(R.id.btnStudioSave).performClick()
        assertTrue(studio.isFinishing)
        val result = shadowOf(studio)
        // Robolectric does not deliver results between activities, so the studio's result code and
        // intent are passed to MainActivity by hand.
        shadowOf(main).receiveResult(request, result.resultCode, result.resultIntent)
        val sheet = JobRepository(context).load().first { it.mimeType == "application/pdf" }
        assertEquals(JobStatus.READY, sheet.status)
        // Two pages, matching three photos at two per sheet.
        Loader.loadPDF(File(sheet.localPath)).use { assertEquals(2, it.numberOfPages) }
        assertEquals("Hoja fotográfica lista. Pulsa IMPRIMIR.", main.findViewById<TextView>(R.id.txtStatus).text.toString())
    }

    @Test
    fun settingChangedWhileComposingKeepsThePreviewInvalid() {
        val (_, studio) = openStudio()
        studio.findViewById<Button>(R.id.btnGeneratePreview).performClick()
        // The margin changes while the generation started on the line above may still be running.
        studio.findViewById<EditText>(R.id.edtMarginMm).setText("5")
        // The generate button re-enables when that run ends, and only then is the save state
        // checked.
        waitUntil { studio.findViewById<Button>(R.id.btnGeneratePreview).isEnabled }
        assertFalse(studio.findViewById<Button>(R.id.btnStudioSave).isEnabled)
        assertEquals("Cambiaste medidas o copias • genera una nueva vista previa", studio.text(R.id.txtStudioInfo))
    }

    @Test
    fun sheetPrintsToTheActivePrinter() {
        activePrinter(context)
        val before = spooled("Color").size
        val (_, studio) = openStudio()
        studio.preview()
        studio.findViewById<Button>(R.id.btnStudioPrint).performClick()
        waitUntil { studio.text(R.id.txtStudioInfo).startsWith("✓") }
        assertTrue(studio.text(R.id.txtStudioInfo), studio.text(R.id.txtStudioInfo).endsWith("aceptada(s) por Acme Color Laser • IPPS/PDF"))
        waitUntil { spooled("Color").size > before }
        // The printed document keeps the two pages of the sheet.
        Loader.loadPDF(spooled("Color").last()).use { assertEquals(2, it.numberOfPages) }
    }
}
