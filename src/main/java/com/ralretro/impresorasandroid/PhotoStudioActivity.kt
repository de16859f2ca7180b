/*
 * Lets the user lay out photos, received as file paths in the launching intent, onto PDF sheets,
 * preview them page by page, and then either print directly or hand the PDF back to the caller.
 * Layout settings from the spinners and text fields go to PhotoSheetComposer on a worker thread,
 * which writes a PDF under filesDir/jobs. The result is installed on the UI thread, and
 * PdfRenderer draws the chosen page into the ImageView. Any layout change clears the installed PDF
 * and bumps a generation counter, so print and save need a fresh preview. Printing goes through
 * DirectPrintEngine to the repository's active device, and saving returns the file path as the
 * activity result.
 */
package com.ralretro.impresorasandroid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.ralretro.impresorasandroid.data.PrinterDeviceRepository
import com.ralretro.impresorasandroid.model.PageOrientation
import com.ralretro.impresorasandroid.model.PaperKind
import com.ralretro.impresorasandroid.model.PhotoFitMode
import com.ralretro.impresorasandroid.model.PhotoLayoutOptions
import com.ralretro.impresorasandroid.model.PrintColorMode
import com.ralretro.impresorasandroid.model.PrintTicket
import com.ralretro.impresorasandroid.print.DirectPrintEngine
import com.ralretro.impresorasandroid.print.PhotoSheetComposer
import java.io.File
import java.util.UUID

class PhotoStudioActivity : Activity() {
    /**
     * Intent extra keys: the first three are read from the launching intent, and the two output
     * keys are written into the result.
     */
    companion object {
        const val EXTRA_IMAGE_PATHS = "image_paths"
        const val EXTRA_INITIAL_COPIES = "initial_copies"
        const val EXTRA_INITIAL_COLOR_MODE = "initial_color_mode"
        const val EXTRA_OUTPUT_PATH = "output_path"
        const val EXTRA_OUTPUT_NAME = "output_name"
    }

    private val composer = PhotoSheetComposer()
    private val directEngine = DirectPrintEngine()
    private lateinit var deviceRepo: PrinterDeviceRepository

    private lateinit var imagePaths: ArrayList<String>
    private lateinit var spPerPage: Spinner
    private lateinit var spPaper: Spinner
    private lateinit var spOrientation: Spinner
    private lateinit var spFit: Spinner
    private lateinit var swManual: Switch
    private lateinit var manualPanel: LinearLayout
    private lateinit var edtWidthCm: EditText
    private lateinit var edtHeightCm: EditText
    private lateinit var edtMarginMm: EditText
    private lateinit var edtGapMm: EditText
    private lateinit var edtCopies: EditText
    private lateinit var spColorMode: Spinner
    private lateinit var txtInfo: TextView
    private lateinit var txtPageIndicator: TextView
    private lateinit var preview: ImageView
    private lateinit var btnPrint: Button
    private lateinit var btnSave: Button
    private lateinit var btnPreview: Button
    private lateinit var btnPrevPage: Button
    private lateinit var btnNextPage: Button

    /**
     * PDF of the latest valid preview, or null when there is none; print and save act only on this
     * file.
     */
    private var currentPdf: File? = null
    /** Counts invalidations, so a compose that finishes after a setting changed is not installed. */
    private var previewGeneration = 0
    /**
     * Zero-based index of the page shown; it is kept inside 0 until previewPageCount.
     */
    private var previewPageIndex = 0
    private var previewPageCount = 0
    /**
     * Stays true until onCreate has wired everything, so setup-time selections and text changes do
     * not count as user edits.
     */
    private var initializing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_studio)
        applySystemInsets()
        deviceRepo = PrinterDeviceRepository(this)
        // With no photos there is nothing to compose, so the activity closes before any view is
        // bound.
        imagePaths = intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS) ?: arrayListOf()
        if (imagePaths.isEmpty()) {
            toast("No llegaron fotos al estudio.")
            finish()
            return
        }

        bindViews()
        findViewById<TextView>(R.id.txtPhotoCount).text = "${imagePaths.size} foto(s)"
        setupSpinners()
        // A missing extra gives 1 copy and out-of-range values are clamped, so 0 becomes 1 and 250
        // becomes 99.
        edtCopies.setText(intent.getIntExtra(EXTRA_INITIAL_COPIES, 1).coerceIn(1, 99).toString())
        val initialColorMode = intent.getStringExtra(EXTRA_INITIAL_COLOR_MODE)
        // Only the exact MONOCHROME enum name selects position 1 (black and white); a null or any
        // other string falls back to colour.
        spColorMode.setSelection(if (initialColorMode == PrintColorMode.MONOCHROME.name) 1 else 0, false)
        setupDirtyListeners()
        updatePageControls()
        // With a manual size the per-page count is not used, so its spinner is disabled while the
        // switch is on.
        swManual.setOnCheckedChangeListener { _, checked ->
            manualPanel.visibility = if (checked) View.VISIBLE else View.GONE
            spPerPage.isEnabled = !checked
            if (!initializing) invalidatePreview("Cambiaste el tamaño")
        }
        btnPreview.setOnClickListener { generatePreview() }
        btnPrevPage.setOnClickListener { showRelativePage(-1) }
        btnNextPage.setOnClickListener { showRelativePage(1) }
        // directPrint returns Unit, so the toast runs only when there is no preview PDF.
        btnPrint.setOnClickListener { currentPdf?.let(::directPrint) ?: toast("Genera la vista previa primero.") }
        btnSave.setOnClickListener { currentPdf?.let(::returnPdf) ?: toast("Genera la vista previa primero.") }
        initializing = false
        txtInfo.text = "Configura la hoja y pulsa VISTA PREVIA."
    }

    private fun bindViews() {
        spPerPage = findViewById(R.id.spPhotosPerPage)
        spPaper = findViewById(R.id.spPaper)
        spOrientation = findViewById(R.id.spOrientation)
        spFit = findViewById(R.id.spFit)
        swManual = findViewById(R.id.swManualSize)
        manualPanel = findViewById(R.id.manualSizePanel)
        edtWidthCm = findViewById(R.id.edtWidthCm)
        edtHeightCm = findViewById(R.id.edtHeightCm)
        edtMarginMm = findViewById(R.id.edtMarginMm)
        edtGapMm = findViewById(R.id.edtGapMm)
        edtCopies = findViewById(R.id.edtCopies)
        spColorMode = findViewById(R.id.spColorMode)
        txtInfo = findViewById(R.id.txtStudioInfo)
        txtPageIndicator = findViewById(R.id.txtPageIndicator)
        preview = findViewById(R.id.imgPreview)
        btnPrint = findViewById(R.id.btnStudioPrint)
        btnSave = findViewById(R.id.btnStudioSave)
        btnPreview = findViewById(R.id.btnGeneratePreview)
        btnPrevPage = findViewById(R.id.btnPrevPage)
        btnNextPage = findViewById(R.id.btnNextPage)
    }

    private fun setupSpinners() {
        // Spinner positions index this list, and readOptions keeps an identical copy; both lists
        // must stay in the same order.
        val counts = listOf(1, 2, 4, 5, 6, 8, 9, 10, 12, 16, 20)
        spPerPage.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            counts.map { "$it por hoja" }
        )
        // The default is 5 per sheet, which is position 3.
        spPerPage.setSelection(counts.indexOf(5), false)

        spPaper.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            PaperKind.entries.map { it.label }
        )
        spOrientation.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            PageOrientation.entries.map { it.label }
        )
        spFit.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            PhotoFitMode.entries.map { it.label }
        )
        spColorMode.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("COLOR", "BLANCO Y NEGRO")
        )
        // Each selection is laid out now, before the listeners exist, so the first layout does
        // not report it as a change once initializing is over.
        listOf(spPaper, spOrientation, spFit).forEach { it.setSelection(0, false) }
    }

    private fun setupDirtyListeners() {
        // One shared listener, because every layout spinner has the same effect: it drops the
        // current preview.
        val selectionListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!initializing) invalidatePreview("Cambiaste la configuración")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        spPerPage.onItemSelectedListener = selectionListener
        spPaper.onItemSelectedListener = selectionListener
        spOrientation.onItemSelectedListener = selectionListener
        spFit.onItemSelectedListener = selectionListener
        val textListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!initializing) invalidatePreview("Cambiaste medidas o copias")
            }
        }
        // The copies field is not watched, because readTicket reads it at print time and it does
        // not change the PDF.
        listOf(edtWidthCm, edtHeightCm, edtMarginMm, edtGapMm).forEach { it.addTextChangedListener(textListener) }
        // Changing the color mode only re-renders the current preview page; the PDF stays valid.
        spColorMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!initializing) {
                    currentPdf?.let { renderPage(it, previewPageIndex) }
                    txtInfo.text = if (position == 1) {
                        "Modo de impresión: BLANCO Y NEGRO"
                    } else {
                        "Modo de impresión: COLOR"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Builds layout options from the current UI state, throwing IllegalArgumentException with a
     * user-facing message when a value is missing or out of range; callers show that message in a
     * toast.
     */
    private fun readOptions(): PhotoLayoutOptions {
        val counts = listOf(1, 2, 4, 5, 6, 8, 9, 10, 12, 16, 20)
        // A decimal comma is accepted, so "2,5" reads as 2.5. An empty or unparsable margin falls
        // back to 8 mm, and the gap falls back to 4 mm.
        val margin = edtMarginMm.text.toString().replace(',', '.').toFloatOrNull() ?: 8f
        val gap = edtGapMm.text.toString().replace(',', '.').toFloatOrNull() ?: 4f
        // Manual width and height are required only while the switch is on; otherwise they are
        // null and the per-page count drives the layout.
        val width = if (swManual.isChecked) {
            edtWidthCm.text.toString().replace(',', '.').toFloatOrNull()
                ?: throw IllegalArgumentException("Escribe el ancho manual en cm")
        } else {
            null
        }
        val height = if (swManual.isChecked) {
            edtHeightCm.text.toString().replace(',', '.').toFloatOrNull()
                ?: throw IllegalArgumentException("Escribe el alto manual en cm")
        } else {
            null
        }
        require(margin >= 0f) { "El margen no puede ser negativo" }
        require(gap >= 0f) { "La separación no puede ser negativa" }
        width?.let { require(it > 0f) { "El ancho debe ser mayor que cero" } }
        height?.let { require(it > 0f) { "El alto debe ser mayor que cero" } }
        return PhotoLayoutOptions(
            photosPerPage = counts[spPerPage.selectedItemPosition],
            paper = PaperKind.entries[spPaper.selectedItemPosition],
            orientation = PageOrientation.entries[spOrientation.selectedItemPosition],
            marginMm = margin,
            gapMm = gap,
            manualWidthCm = width,
            manualHeightCm = height,
            fitMode = PhotoFitMode.entries[spFit.selectedItemPosition]
        )
    }

    /**
     * Paper and orientation come from readOptions, so invalid manual sizes also block printing.
     * Copies default to 1 when empty and are clamped to 1..99.
     */
    private fun readTicket(): PrintTicket {
        val options = readOptions()
        val copies = edtCopies.text.toString().toIntOrNull()?.coerceIn(1, 99) ?: 1
        val colorMode = if (spColorMode.selectedItemPosition == 1) {
            PrintColorMode.MONOCHROME
        } else {
            PrintColorMode.COLOR
        }
        return PrintTicket(
            copies = copies,
            paper = options.paper,
            orientation = options.orientation,
            colorMode = colorMode
        )
    }

    private fun generatePreview() {
        // Options are read on the UI thread before the worker starts, because the worker must not
        // touch views.
        val options = try {
            readOptions()
        } catch (e: Exception) {
            toast(e.message ?: "Configuración inválida")
            return
        }
        setBusy(true, "Generando vista previa…")
        // The previous sheet is kept in oldPdf and is deleted only once the new compose succeeds.
        val oldPdf = currentPdf
        currentPdf = null
        previewPageIndex = 0
        previewPageCount = 0
        updatePageControls()
        val dir = File(filesDir, "jobs").apply { mkdirs() }
        val out = File(dir, "photo_sheet_${UUID.randomUUID()}.pdf")
        // Snapshot of the counter; the worker's result is installed only if no invalidation
        // happened in between.
        val generation = previewGeneration
        Thread {
            val result = runCatching { composer.compose(imagePaths, options, out) }
            runOnUiThread {
                // setBusy runs while currentPdf is still null, so it leaves print and save
                // disabled; the success branch enables them again explicitly.
                setBusy(false, "")
                result.onSuccess { composeResult ->
                    if (oldPdf != null && oldPdf.name.startsWith("photo_sheet_")) {
                        runCatching { oldPdf.delete() }
                    }
                    // A setting changed while composing, so this sheet is stale: its file is
                    // deleted and the invalidation stands.
                    if (generation != previewGeneration) {
                        runCatching { out.delete() }
                        return@onSuccess
                    }
                    currentPdf = out
                    previewPageCount = composeResult.pageCount
                    renderPage(out, 0)
                    updatePageControls()
                    txtInfo.text = "${imagePaths.size} foto(s) • ${composeResult.pageCount} página(s) • ${composeResult.photosPerPage} por hoja"
                    // Print needs an active device, while save needs only the PDF.
                    btnPrint.isEnabled = deviceRepo.getActiveOrNull() != null
                    btnSave.isEnabled = true
                }.onFailure { error ->
                    runCatching { out.delete() }
                    txtInfo.text = "No se pudo generar la vista previa."
                    toast(error.message ?: "Error al componer fotos")
                }
            }
        }.start()
    }

    /**
     * Reads the ticket on the UI thread, then sends the PDF on a worker thread. The engine returns
     * a Result, whose outcome is handled back on the UI thread.
     */
    private fun directPrint(pdf: File) {
        val device = deviceRepo.getActiveOrNull() ?: run {
            toast("Selecciona una impresora primero.")
            return
        }
        val ticket = try {
            readTicket()
        } catch (e: Exception) {
            toast(e.message ?: "Configuración inválida")
            return
        }
        setBusy(true, "Enviando a ${device.name}…")
        Thread {
            val result = directEngine.printPdf(device, pdf, ticket)
            runOnUiThread {
                setBusy(false, "")
                result.onSuccess { printed ->
                    deviceRepo.upsert(printed.updatedDevice)
                    txtInfo.text = "✓ ${printed.detail} • ${printed.backend}"
                    toast("Trabajo aceptado por la impresora")
                }.onFailure { error ->
                    txtInfo.text = "No se pudo imprimir: ${error.message ?: "error"}"
                    toast("El trabajo quedó en pantalla para reintentar")
                }
            }
        }.start()
    }

    /**
     * The result is the launching intent with output extras added, so the input extras go back to
     * the caller as well. The display name is built from the current time in milliseconds.
     */
    private fun returnPdf(pdf: File) {
        intent.putExtra(EXTRA_OUTPUT_PATH, pdf.absolutePath)
        intent.putExtra(EXTRA_OUTPUT_NAME, "Fotos_${System.currentTimeMillis()}.pdf")
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun invalidatePreview(reason: String) {
        // Increments the counter so an in-flight compose discards its output, then clears the
        // preview and the page state and disables print and save.
        if (initializing) return
        previewGeneration++
        // The dropped sheet's own file is deleted too, unless a print is still reading it.
        if (btnPreview.isEnabled) currentPdf?.takeIf { it.name.startsWith("photo_sheet_") }?.delete()
        currentPdf = null
        previewPageIndex = 0
        previewPageCount = 0
        btnPrint.isEnabled = false
        btnSave.isEnabled = false
        preview.setImageDrawable(null)
        updatePageControls()
        txtInfo.text = "$reason • genera una nueva vista previa"
    }

    private fun showRelativePage(delta: Int) {
        val newIndex = previewPageIndex + delta
        // Moves that leave the range are ignored; for example, delta -1 on page 0 gives -1, which
        // is outside the range.
        if (newIndex !in 0 until previewPageCount) return
        previewPageIndex = newIndex
        currentPdf?.let { renderPage(it, previewPageIndex) }
        updatePageControls()
    }

    private fun updatePageControls() {
        val hasPages = previewPageCount > 0
        txtPageIndicator.text = if (hasPages) {
            "Página ${previewPageIndex + 1} de $previewPageCount"
        } else {
            ""
        }
        txtPageIndicator.visibility = if (hasPages) View.VISIBLE else View.GONE
        // The arrow buttons appear only when there is more than one page, and each one is disabled
        // at its end of the range.
        btnPrevPage.visibility = if (previewPageCount > 1) View.VISIBLE else View.GONE
        btnNextPage.visibility = if (previewPageCount > 1) View.VISIBLE else View.GONE
        btnPrevPage.isEnabled = hasPages && previewPageIndex > 0
        btnNextPage.isEnabled = hasPages && previewPageIndex < previewPageCount - 1
    }

    /**
     * Opens the PDF fresh for each call and renders one page to a 1000-pixel-wide bitmap. Any
     * failure becomes a toast with the one-based page number.
     */
    private fun renderPage(pdf: File, pageIndex: Int) {
        val render = runCatching {
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    if (pageIndex !in 0 until renderer.pageCount) return
                    renderer.openPage(pageIndex).use { page ->
                        val targetWidth = 1000
                        // The height keeps the page's aspect ratio: a page 595 wide and 842 tall
                        // gives a scale of about 1.681 and a height of 1415.
                        val scale = targetWidth.toFloat() / page.width
                        val targetHeight = (page.height * scale).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                        // Fills the bitmap with white first, so areas the page leaves transparent
                        // show as white paper instead of transparency.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // Grayscale is applied only to the preview bitmap, not to the PDF; for
                        // printing, the colour mode travels in the ticket.
                        if (spColorMode.selectedItemPosition == 1) {
                            applyMonochromeInPlace(bitmap)
                        }
                        preview.setImageBitmap(bitmap)
                    }
                }
            }
        }
        if (render.isFailure) {
            toast("No se pudo mostrar la página ${pageIndex + 1}")
        }
    }

    /**
     * Works one row at a time through a single width-sized buffer, so the extra memory is one row
     * rather than a second bitmap.
     */
    private fun applyMonochromeInPlace(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(pixels, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (index in pixels.indices) {
                val pixel = pixels[index]
                // Standard luma weights are used: pure red (255, 0, 0) gives 76.245, stored as
                // gray 76. Alpha is kept unchanged.
                val gray = (
                    Color.red(pixel) * 0.299f +
                        Color.green(pixel) * 0.587f +
                        Color.blue(pixel) * 0.114f
                    ).toInt().coerceIn(0, 255)
                pixels[index] = Color.argb(Color.alpha(pixel), gray, gray, gray)
            }
            bitmap.setPixels(pixels, 0, bitmap.width, 0, y, bitmap.width, 1)
        }
    }

    /**
     * Print and save are enabled only when the screen is not busy and a preview PDF exists; print
     * also needs an active device.
     */
    private fun setBusy(busy: Boolean, message: String) {
        btnPreview.isEnabled = !busy
        btnPrint.isEnabled = !busy && currentPdf != null && deviceRepo.getActiveOrNull() != null
        btnSave.isEnabled = !busy && currentPdf != null
        // A blank message leaves the current info text as it is.
        if (message.isNotBlank()) txtInfo.text = message
    }

    private fun applySystemInsets() {
        // WindowInsets.Type needs API level 30 (R); older versions keep the layout's own padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val root = findViewById<View>(R.id.rootPhotoStudio)
        // The original padding is captured once, so repeated inset dispatches add to the base
        // instead of piling up; only the top and bottom get system-bar insets.
        val left = root.paddingLeft
        val top = root.paddingTop
        val right = root.paddingRight
        val bottom = root.paddingBottom
        root.setOnApplyWindowInsetsListener { view, insets ->
            val safe = insets.getInsets(WindowInsets.Type.systemBars())
            view.setPadding(left, top + safe.top, right, bottom + safe.bottom)
            insets
        }
        root.requestApplyInsets()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
