/*
 * Keeps a print queue on screen, fills it from shared or opened files, shared text, the file
 * picker, the photo studio and the newest files in Downloads, and sends the selected jobs down one
 * of three print paths. The queue lives in jobs and the selection in selectedJobIds. Worker
 * threads normalize, convert or print, then hand results back with runOnUiThread, where the queue
 * is saved through jobsRepo and redrawn by refreshUi. smartPrint picks the path: Office jobs are
 * converted to PDF and then printed directly, images open PhotoStudioActivity, and PDFs go
 * straight to DirectPrintEngine. androidPrint instead hands one PDF to the system print dialog.
 */
package com.ralretro.impresorasandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.ralretro.impresorasandroid.data.ConversionSettingsRepository
import com.ralretro.impresorasandroid.data.JobRepository
import com.ralretro.impresorasandroid.data.PrinterDeviceRepository
import com.ralretro.impresorasandroid.data.RecentDownloadsRepository
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintColorMode
import com.ralretro.impresorasandroid.model.PrintJobItem
import com.ralretro.impresorasandroid.model.PrintTicket
import com.ralretro.impresorasandroid.print.DirectPrintEngine
import com.ralretro.impresorasandroid.print.DocumentNormalizer
import com.ralretro.impresorasandroid.print.NativeDocxPdfConverter
import com.ralretro.impresorasandroid.print.OfficeConverterClient
import com.ralretro.impresorasandroid.print.OfficeConverterDiscovery
import com.ralretro.impresorasandroid.print.PdfFilePrintAdapter
import java.io.File
import java.util.UUID

class MainActivity : Activity() {

    /**
     * The repositories need a Context, so they are created in onCreate; onResume checks
     * isInitialized before using deviceRepo and recentDownloadsRepo.
     */
    private lateinit var jobsRepo: JobRepository
    private lateinit var deviceRepo: PrinterDeviceRepository
    private lateinit var normalizer: DocumentNormalizer
    private lateinit var conversionSettingsRepo: ConversionSettingsRepository
    private lateinit var recentDownloadsRepo: RecentDownloadsRepository
    /**
     * Built with the activity and used only from worker threads; officeDiscovery wraps this same
     * client to look for a conversion server.
     */
    private val officeConverter = OfficeConverterClient()
    private val officeDiscovery = OfficeConverterDiscovery(officeConverter)
    private val nativeDocxConverter = NativeDocxPdfConverter()
    private val directEngine = DirectPrintEngine()

    /**
     * Queue in the order the adapter shows; refreshUi re-sorts it newest first on every redraw, so
     * the index a job is inserted at does not decide where it is shown.
     */
    private val jobs = mutableListOf<PrintJobItem>()
    /**
     * Ids of selected jobs; refreshUi removes ids whose job has left the queue, and selectedJobs
     * returns jobs in queue order, not in selection order.
     */
    private val selectedJobIds = linkedSetOf<String>()
    /**
     * Copies stay between 1 and 99: changeCopies clamps every change and readMainTicket clamps
     * again when building the ticket.
     */
    private var mainCopies = 1
    /**
     * refreshPrinter can force this to MONOCHROME when the active printer reports color modes but
     * none of them is color.
     */
    private var currentColorMode = PrintColorMode.COLOR
    /**
     * Re-entry guard for syncRecentDownloads: it is set before the worker starts and cleared only
     * inside the worker's runOnUiThread callbacks, so a second sync started from onResume or a
     * permission result is skipped while one is running.
     */
    @Volatile private var recentSyncRunning = false

    private lateinit var list: ListView
    private lateinit var jobAdapter: JobListAdapter
    private lateinit var txtPrinterDetail: TextView
    private lateinit var txtPrinterState: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtCurrentJobName: TextView
    private lateinit var txtCurrentJobMeta: TextView
    private lateinit var txtCurrentJobState: TextView
    private lateinit var txtSelectedCount: TextView
    private lateinit var txtCopiesValue: TextView
    private lateinit var btnPrint: Button
    private lateinit var btnColor: Button
    private lateinit var btnMono: Button
    private lateinit var panelMoreOptions: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applySystemInsets()

        jobsRepo = JobRepository(this)
        deviceRepo = PrinterDeviceRepository(this)
        normalizer = DocumentNormalizer(this)
        conversionSettingsRepo = ConversionSettingsRepository(this)
        recentDownloadsRepo = RecentDownloadsRepository(this)

        // The queue is loaded before any view is bound; cleanupExpired returns how many jobs it
        // cleaned, which is reported in txtStatus below.
        jobs += jobsRepo.load()
        val expired = jobsRepo.cleanupExpired(jobs)

        list = findViewById(R.id.listJobs)
        txtPrinterDetail = findViewById(R.id.txtPrinterDetail)
        txtPrinterState = findViewById(R.id.txtPrinterState)
        txtStatus = findViewById(R.id.txtStatus)
        txtCurrentJobName = findViewById(R.id.txtCurrentJobName)
        txtCurrentJobMeta = findViewById(R.id.txtCurrentJobMeta)
        txtCurrentJobState = findViewById(R.id.txtCurrentJobState)
        txtSelectedCount = findViewById(R.id.txtSelectedCount)
        txtCopiesValue = findViewById(R.id.txtCopiesValue)
        btnPrint = findViewById(R.id.btnQuickPrint)
        btnColor = findViewById(R.id.btnColor)
        btnMono = findViewById(R.id.btnMono)
        panelMoreOptions = findViewById(R.id.panelMoreOptions)

        // Row taps toggle selection only; the adapter gets fresh snapshots through refreshUi.
        jobAdapter = JobListAdapter(this) { id -> toggleJobSelection(id) }
        list.adapter = jobAdapter

        findViewById<Button>(R.id.btnAddFiles).setOnClickListener { openFiles() }
        findViewById<Button>(R.id.btnClear).setOnClickListener { clearQueue() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnPhotoStudio).setOnClickListener { photoStudio() }
        findViewById<Button>(R.id.btnCopiesMinus).setOnClickListener { changeCopies(-1) }
        findViewById<Button>(R.id.btnCopiesPlus).setOnClickListener { changeCopies(1) }
        btnColor.setOnClickListener { setColorMode(PrintColorMode.COLOR) }
        btnMono.setOnClickListener { setColorMode(PrintColorMode.MONOCHROME) }
        findViewById<Button>(R.id.btnMoreOptions).setOnClickListener {
            // The extra options panel flips between VISIBLE and GONE on each tap.
            panelMoreOptions.visibility = if (panelMoreOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        btnPrint.setOnClickListener { smartPrint() }
        findViewById<Button>(R.id.btnAndroidPrint).setOnClickListener { androidPrint() }

        // The copies and color buttons are drawn before refreshUi, which may then force monochrome
        // through refreshPrinter.
        updateCopiesUi()
        updateColorModeUi()
        refreshUi()

        if (expired > 0) {
            txtStatus.text = "Privacidad: se limpiaron $expired trabajo(s) de más de 24 h."
        }

        // Read before the import. When the app was opened by another app, the Downloads permission
        // dialog is not shown on top of the incoming file; Downloads are synced silently, and only
        // if access was already granted.
        val externalOpen = intent?.action == Intent.ACTION_VIEW ||
            intent?.action == Intent.ACTION_SEND ||
            intent?.action == Intent.ACTION_SEND_MULTIPLE
        // A recreated activity (rotation) keeps the intent it already imported.
        if (savedInstanceState == null) handleIncomingIntent(intent)

        if (!externalOpen) {
            ensureAutomaticDownloads()
        } else if (recentDownloadsRepo.hasAutomaticAccess()) {
            syncRecentDownloads(silent = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the activity comes back to the foreground, for example after
        // SettingsActivity or the system permission screen, so a newly chosen printer or newly
        // downloaded files show up.
        if (::deviceRepo.isInitialized) refreshPrinter()
        if (::recentDownloadsRepo.isInitialized && recentDownloadsRepo.hasAutomaticAccess()) {
            syncRecentDownloads(silent = true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent in later calls as well; the new files
        // are then imported into the existing queue.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this activity's own request code starts a sync, and only once access is really
        // granted; the sync is not silent, so the user sees the search message.
        if (requestCode == REQ_RECENT_DOWNLOADS_PERMISSION && recentDownloadsRepo.hasAutomaticAccess()) {
            syncRecentDownloads(silent = false)
        }
    }

    /**
     * Three outcomes: with access, sync at once; if the prompt has been shown before, just report
     * that automatic loading is off; otherwise show the explanation dialog once.
     */
    private fun ensureAutomaticDownloads() {
        if (recentDownloadsRepo.hasAutomaticAccess()) {
            syncRecentDownloads(silent = false)
            return
        }

        // Both buttons set permission_prompt_shown, so the dialog appears at most once, whatever
        // the user answers.
        val prefs = getSharedPreferences("automatic_downloads_ui", MODE_PRIVATE)
        if (prefs.getBoolean("permission_prompt_shown", false)) {
            txtStatus.text = "Carga automática desactivada • + ARCHIVOS sigue disponible."
            return
        }

        AlertDialog.Builder(this)
            .setTitle("10 últimos archivos automáticos")
            .setMessage("IMPRESORAS ANDROID puede mostrar automáticamente solo los 10 archivos imprimibles más recientes de Descargas, ordenados del más nuevo al más antiguo. Android requiere autorizar el acceso una sola vez.")
            .setNegativeButton("AHORA NO") { _, _ ->
                prefs.edit().putBoolean("permission_prompt_shown", true).apply()
                txtStatus.text = "Carga automática desactivada • puedes seguir usando WhatsApp o + ARCHIVOS."
            }
            .setPositiveButton("ACTIVAR") { _, _ ->
                prefs.edit().putBoolean("permission_prompt_shown", true).apply()
                // The permission result comes back in onRequestPermissionsResult under
                // REQ_RECENT_DOWNLOADS_PERMISSION.
                recentDownloadsRepo.requestAutomaticAccess(this, REQ_RECENT_DOWNLOADS_PERMISSION)
            }
            .show()
    }

    /**
     * Makes the auto-loaded jobs match the newest supported Downloads files, compared by
     * sourceKey. Jobs whose file dropped out of the newest ten are deleted, new files are
     * normalized and added, and jobs already present are left as they are.
     */
    private fun syncRecentDownloads(silent: Boolean) {
        if (recentSyncRunning) return
        if (!recentDownloadsRepo.hasAutomaticAccess()) return

        recentSyncRunning = true
        if (!silent) txtStatus.text = "Buscando los 10 últimos archivos de Descargas…"
        // Snapshot taken on the UI thread before the worker starts, so the worker never iterates
        // the live jobs list.
        val existingAuto = jobs.filter { it.autoLoaded }
        Thread {
            // If reading Downloads fails, the queue is left unchanged and only the error text is
            // shown.
            val recentResult = runCatching { recentDownloadsRepo.latestSupported(10) }
            if (recentResult.isFailure) {
                val message = recentResult.exceptionOrNull()?.message ?: "No se pudo leer Descargas"
                runOnUiThread {
                    recentSyncRunning = false
                    txtStatus.text = "Descargas automáticas: $message"
                }
                return@Thread
            }

            val recent = recentResult.getOrThrow()
            // Example: auto-loaded keys {A, B, C} and newest keys {B, C, D} give removed = [A], D
            // is normalized and added, and B and C keep their job objects and states.
            val desiredKeys = recent.map { it.sourceKey }.toSet()
            val existingByKey = existingAuto.associateBy { it.sourceKey }
            val removed = existingAuto.filter { it.sourceKey !in desiredKeys }
            val added = mutableListOf<PrintJobItem>()

            for (download in recent) {
                if (existingByKey.containsKey(download.sourceKey)) continue
                // A file that fails to normalize is skipped without a message; it shows only as a
                // lower count, e.g. "9 de 10" when one of ten fails.
                runCatching {
                    normalizer.fromUri(
                        download.uri,
                        download.mimeType,
                        download.sourceKey,
                        download.downloadedAt,
                        true
                    )
                }.onSuccess { added += it }
            }

            // The shared jobs list and the selection are changed only on the UI thread. The worker
            // above reads only the snapshot of auto-loaded jobs taken before it started, and builds
            // its removed and added lists from it.
            runOnUiThread {
                recentSyncRunning = false
                if (removed.isNotEmpty()) {
                    // Stored data for the removed jobs is deleted before they leave the list, and
                    // their ids are dropped from the selection.
                    jobsRepo.deleteItems(removed)
                    jobs.removeAll(removed.toSet())
                    selectedJobIds.removeAll(removed.map { it.id }.toSet())
                }
                if (added.isNotEmpty()) jobs += added
                sortJobsNewestFirst()
                jobsRepo.save(jobs)
                refreshUi()
                // Counts only auto-loaded jobs whose key is in this result, so auto jobs that are
                // still in the queue but not in the newest set are not counted.
                val visibleAuto = jobs.count { it.autoLoaded && it.sourceKey in desiredKeys }
                txtStatus.text = "Descargas automáticas • $visibleAuto de ${recent.size} archivo(s) • más reciente arriba"
            }
        }.start()
    }

    private fun sortJobsNewestFirst() {
        // Sorts by sourceDate when it is positive, otherwise by createdAt. Example: a download
        // with sourceDate 900 sorts above a manual job with sourceDate 0 and createdAt 500.
        // sortByDescending is stable, so equal keys keep their relative order.
        if (jobs.size > 1) jobs.sortByDescending { if (it.sourceDate > 0L) it.sourceDate else it.createdAt }
    }

    private fun collectIncomingUris(intent: Intent): List<Uri> {
        // Keyed by the URI string, so a URI that appears in several places is imported once, in
        // the order it was first found.
        val out = linkedMapOf<String, Uri>()
        fun add(uri: Uri?) { if (uri != null) out[uri.toString()] = uri }

        // From Android 13 the typed getParcelableExtra overloads are used; older versions use the
        // untyped, deprecated calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.forEach { add(it) }
        } else {
            @Suppress("DEPRECATION") add(intent.getParcelableExtra(Intent.EXTRA_STREAM))
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach { add(it) }
        }

        // Some senders put the files only in clipData, and ACTION_VIEW usually uses data, so every
        // source is gathered.
        intent.clipData?.let {
            for (i in 0 until it.itemCount) add(it.getItemAt(i).uri)
        }
        add(intent.data)
        return out.values.toList()
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        // Actions other than VIEW, SEND and SEND_MULTIPLE are ignored. A SEND with no stream falls
        // back to EXTRA_TEXT; with no text either, nothing happens.
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                val uris = collectIncomingUris(intent)
                if (uris.isNotEmpty()) importUris(uris, intent.type, selectImported = true, sourceLabel = "Abierto desde WhatsApp / otra app")
                else toast("No pude acceder al archivo que intentaste abrir.")
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                val uris = collectIncomingUris(intent)
                if (uris.isNotEmpty()) importUris(uris, intent.type, selectImported = true, sourceLabel = "Compartido desde WhatsApp / otra app")
                else intent.getStringExtra(Intent.EXTRA_TEXT)?.let { importText(it) }
            }
        }
    }

    /**
     * Every URI gets the same mime, the intent's or picker's single type. Failures are collected
     * as "index: message" with 1-based indexes; only their count reaches txtStatus. btnPrint is
     * disabled here and enabled again through refreshUi's updatePrintButtonState.
     */
    private fun importUris(uris: List<Uri>, mime: String?, selectImported: Boolean = true, sourceLabel: String = "Archivo agregado") {
        txtStatus.text = "Recibiendo ${uris.size} archivo(s)…"
        btnPrint.isEnabled = false
        Thread {
            val added = mutableListOf<PrintJobItem>()
            val errors = mutableListOf<String>()
            uris.forEachIndexed { index, uri ->
                runCatching { normalizer.fromUri(uri, mime) }
                    .onSuccess { added += it }
                    .onFailure { errors += "${index + 1}: ${it.message ?: "error"}" }
            }
            runOnUiThread {
                // Prepended, but refreshUi re-sorts by date, so the final position comes from
                // sourceDate or createdAt.
                jobs.addAll(0, added.reversed())
                // The imported jobs replace the selection; if none was imported, the previous
                // selection is kept.
                if (selectImported && added.isNotEmpty()) {
                    selectedJobIds.clear()
                    selectedJobIds.addAll(added.map { it.id })
                }
                jobsRepo.save(jobs)
                refreshUi()
                // Photos are counted by mime prefix and Office jobs by status, so the two counts
                // are independent of each other.
                val photos = added.count { it.mimeType.startsWith("image/") }
                val office = added.count { it.status == JobStatus.NEEDS_CONVERSION }
                val summary = buildString {
                    append("$sourceLabel • ${added.size} archivo(s) listo(s)")
                    if (photos > 0) append(" • $photos foto(s)")
                    if (office > 0) append(" • $office Word/Office")
                    if (errors.isNotEmpty()) append(" • ${errors.size} error(es)")
                    if (selectImported && added.isNotEmpty()) append(" • seleccionado para PRINT")
                }
                txtStatus.text = summary
            }
        }.start()
    }

    private fun importText(text: String) {
        // The text job is built on a worker, then prepended and made the only selected job on the
        // UI thread.
        Thread {
            val item = normalizer.fromText(text)
            runOnUiThread {
                jobs.add(0, item)
                selectedJobIds.clear()
                selectedJobIds.add(item.id)
                jobsRepo.save(jobs)
                refreshUi()
                txtStatus.text = "Texto preparado para imprimir."
            }
        }.start()
    }

    private fun openFiles() {
        // Multi-select picker for any type; its result comes back in onActivityResult under
        // REQ_OPEN.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }, REQ_OPEN)
    }

    @Deprecated("Legacy result API kept to avoid extra dependencies")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_OPEN && resultCode == RESULT_OK && data != null) {
            // Single and multiple picks are merged and deduplicated by URI string, as in
            // collectIncomingUris.
            val uris = linkedMapOf<String, Uri>()
            data.data?.let { uris[it.toString()] = it }
            data.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri.let { uris[it.toString()] = it } }
            if (uris.isNotEmpty()) importUris(uris.values.toList(), data.type, selectImported = true, sourceLabel = "Seleccionado desde ARCHIVOS")
        } else if (requestCode == REQ_PHOTO_STUDIO && resultCode == RESULT_OK && data != null) {
            val path = data.getStringExtra(PhotoStudioActivity.EXTRA_OUTPUT_PATH)
            val name = data.getStringExtra(PhotoStudioActivity.EXTRA_OUTPUT_NAME) ?: "Fotos_compuestas.pdf"
            // The studio's PDF is added only if its path still exists; otherwise the result is
            // dropped silently.
            if (!path.isNullOrBlank() && File(path).exists()) {
                jobs.add(0, PrintJobItem(
                    id = UUID.randomUUID().toString(),
                    displayName = name,
                    mimeType = "application/pdf",
                    localPath = path,
                    createdAt = System.currentTimeMillis(),
                    status = JobStatus.READY,
                    message = "Hoja fotográfica preparada"
                ))
                selectedJobIds.clear()
                // jobs.first() is the item just inserted at index 0, read before refreshUi
                // re-sorts the queue.
                selectedJobIds.add(jobs.first().id)
                jobsRepo.save(jobs)
                refreshUi()
                txtStatus.text = "Hoja fotográfica lista. Pulsa IMPRIMIR."
            }
        }
    }

    private fun smartPrint() {
        // Without an active printer the user is sent to SettingsActivity and nothing is printed.
        val device = deviceRepo.getActiveOrNull() ?: run {
            toast("Primero selecciona una impresora.")
            startActivity(Intent(this, SettingsActivity::class.java))
            return
        }
        val ticket = readMainTicket()
        val selected = selectedJobs()
        if (selected.isEmpty()) {
            toast("Selecciona el archivo que deseas imprimir.")
            return
        }

        // Office jobs are grouped by status, images by mime prefix, and PDFs by exact mime; a
        // selected job in none of these groups is ignored unless every job is, which gives the "no
        // compatible jobs" toast.
        val officeJobs = selected.filter { it.status == JobStatus.NEEDS_CONVERSION }
        val images = selected.filter { it.mimeType.startsWith("image/") }
        val pdfs = selected.filter { it.mimeType == "application/pdf" }
        // Example: one photo and one PDF give groupsUsed = 2, so the dialog appears and nothing
        // prints.
        val groupsUsed = listOf(officeJobs.isNotEmpty(), images.isNotEmpty(), pdfs.isNotEmpty()).count { it }
        if (groupsUsed > 1) {
            AlertDialog.Builder(this)
                .setTitle("Separa los trabajos")
                .setMessage("Seleccionaste fotos y documentos de tipos diferentes. Para evitar una impresión equivocada, imprímelos como trabajos separados.")
                .setPositiveButton("ENTENDIDO", null)
                .show()
            return
        }

        when {
            officeJobs.isNotEmpty() -> convertOfficeAndPrint(officeJobs, ticket)
            images.isNotEmpty() -> openPhotoStudio(images, ticket)
            pdfs.isNotEmpty() -> directPrintPdfs(pdfs, ticket)
            else -> toast("No hay trabajos compatibles listos.")
        }
    }

    private fun directPrintPdfs(pdfs: List<PrintJobItem>, ticket: PrintTicket) {
        // device is a var: each successful print replaces it with the record upsert returns, so
        // later jobs and the final message use the updated device.
        var device = deviceRepo.getActiveOrNull() ?: return
        btnPrint.isEnabled = false
        val colorLabel = if (ticket.colorMode == PrintColorMode.MONOCHROME) "B/N" else "Color"
        txtStatus.text = "Enviando ${pdfs.size} trabajo(s) • ${ticket.copies} copia(s) • $colorLabel • ${device.name}…"
        // Jobs are marked SENDING and saved before the worker starts, so updatePrintButtonState
        // shows them as busy meanwhile.
        pdfs.forEach {
            it.status = JobStatus.SENDING
            it.message = "Enviando…"
        }
        jobsRepo.save(jobs)
        refreshUi()

        Thread {
            var accepted = 0
            var failed = 0
            // Jobs are sent one at a time, and a failure does not stop the jobs after it; each
            // outcome is written into that job's status and message.
            pdfs.forEach { item ->
                directEngine.printPdf(device, File(item.localPath), ticket)
                    .onSuccess { result ->
                        device = deviceRepo.upsert(result.updatedDevice)
                        item.status = JobStatus.ACCEPTED
                        item.message = "${result.backend} • aceptado por impresora"
                        accepted++
                    }
                    .onFailure { error ->
                        item.status = JobStatus.ERROR
                        item.message = error.message ?: "No se pudo imprimir"
                        failed++
                    }
            }
            // Job states are mutated on the worker thread. The queue is saved on the UI thread,
            // which owns the shared list.
            runOnUiThread {
                jobsRepo.save(jobs)
                btnPrint.isEnabled = true
                refreshUi()
                // With no failures the message names only the accepted count; otherwise both
                // counts and how to retry.
                txtStatus.text = if (failed == 0) {
                    "✓ $accepted trabajo(s) aceptado(s) por ${device.name}"
                } else {
                    "$accepted aceptado(s) • $failed con error. Selecciona el trabajo y pulsa IMPRIMIR."
                }
            }
        }.start()
    }

    private fun photoStudio() {
        // Only READY image jobs are passed on; unlike smartPrint this does not check for an active
        // printer.
        val selected = selectedJobs().filter { it.mimeType.startsWith("image/") && it.status == JobStatus.READY }
        if (selected.isEmpty()) {
            toast("Selecciona una o varias fotos de la lista.")
            return
        }
        val ticket = readMainTicket()
        openPhotoStudio(selected, ticket)
    }

    private fun openPhotoStudio(images: List<PrintJobItem>, ticket: PrintTicket) {
        // The studio gets file paths, copies and the color mode name; its composed PDF comes back
        // under REQ_PHOTO_STUDIO.
        startActivityForResult(Intent(this, PhotoStudioActivity::class.java).apply {
            putStringArrayListExtra(PhotoStudioActivity.EXTRA_IMAGE_PATHS, ArrayList(images.map { it.localPath }))
            putExtra(PhotoStudioActivity.EXTRA_INITIAL_COPIES, ticket.copies)
            putExtra(PhotoStudioActivity.EXTRA_INITIAL_COLOR_MODE, ticket.colorMode.name)
        }, REQ_PHOTO_STUDIO)
    }

    /**
     * Converts in two stages: files NativeDocxPdfConverter supports are converted on the phone,
     * and the rest, plus native failures, go to the Office conversion server. Every job converted
     * in either stage is passed to directPrintPdfs on the UI thread at the end.
     */
    private fun convertOfficeAndPrint(officeJobs: List<PrintJobItem>, ticket: PrintTicket) {
        btnPrint.isEnabled = false
        officeJobs.forEach {
            it.status = JobStatus.PREPARING
            it.message = "Preparando documento en el teléfono…"
        }
        jobsRepo.save(jobs)
        refreshUi()
        txtStatus.text = "Conversión nativa de Word / Office…"

        Thread {
            val converted = mutableListOf<PrintJobItem>()
            val remainingForFallback = mutableListOf<PrintJobItem>()

            officeJobs.forEach { item ->
                val source = File(item.localPath)
                if (nativeDocxConverter.supports(source)) {
                    // Output goes to filesDir/jobs as id + "_native.pdf", so converting the same
                    // job again writes the same file.
                    val output = File(File(filesDir, "jobs").apply { mkdirs() }, item.id + "_native.pdf")
                    nativeDocxConverter.convert(source, output)
                        .onSuccess { pdf ->
                            val updated = PrintJobItem(
                                id = item.id,
                                displayName = item.displayName.substringBeforeLast('.', item.displayName) + ".pdf",
                                mimeType = "application/pdf",
                                localPath = pdf.absolutePath,
                                createdAt = item.createdAt,
                                status = JobStatus.READY,
                                message = "PDF creado dentro del teléfono",
                                sourceKey = item.sourceKey,
                                sourceDate = item.sourceDate,
                                autoLoaded = item.autoLoaded
                            )
                            // The job keeps its id but is replaced by a new object, on the UI
                            // thread that owns the queue. The lookup tolerates the job having been
                            // removed from the queue meanwhile.
                            runOnUiThread {
                                val index = jobs.indexOfFirst { it.id == item.id }
                                if (index >= 0) jobs[index] = updated
                            }
                            // The source file is removed after a successful conversion, unless it
                            // is the output itself; a failed delete is ignored.
                            runCatching {
                                if (source.absolutePath != pdf.absolutePath && source.exists()) source.delete()
                            }
                            // converted holds the same objects posted into jobs above, so the
                            // status changes directPrintPdfs makes later appear in the queue.
                            converted += updated
                        }
                        .onFailure { error ->
                            item.status = JobStatus.NEEDS_CONVERSION
                            item.message = "DOCX complejo • usando compatibilidad avanzada: ${error.message ?: "no se pudo convertir localmente"}"
                            remainingForFallback += item
                        }
                } else {
                    remainingForFallback += item
                }
            }
            // Posted after the replacement callbacks, which run first in posting order, so the
            // save sees the converted jobs.
            runOnUiThread { jobsRepo.save(jobs) }

            // When nothing is left for the server, print what was converted, or report that
            // nothing could be prepared.
            if (remainingForFallback.isEmpty()) {
                runOnUiThread {
                    btnPrint.isEnabled = true
                    refreshUi()
                    if (converted.isNotEmpty()) {
                        txtStatus.text = "✓ PDF creado en el teléfono • enviando a impresora…"
                        directPrintPdfs(converted, ticket)
                    } else {
                        txtStatus.text = "No se pudo preparar el documento."
                    }
                }
                return@Thread
            }

            runOnUiThread {
                txtStatus.text = if (converted.isNotEmpty())
                    "DOCX convertido localmente • preparando otros formatos…"
                else
                    "Documento requiere compatibilidad Office avanzada…"
            }

            // When the saved server is unconfigured or fails its health check, discovery is tried;
            // if discovery fails, the loaded settings are copied with url cleared. Only configured
            // results are saved.
            var settings = conversionSettingsRepo.load()
            if (!settings.configured || !officeConverter.health(settings)) {
                settings = officeDiscovery.discover(this)
                    .getOrElse { settings.copy(url = "") }
                if (settings.configured) conversionSettingsRepo.save(settings)
            }

            // With no server, the remaining jobs go back to NEEDS_CONVERSION with a message by
            // extension; jobs already converted are still printed.
            if (!settings.configured) {
                remainingForFallback.forEach {
                    it.status = JobStatus.NEEDS_CONVERSION
                    val extension = File(it.localPath).extension.lowercase()
                    it.message = if (extension == "docx") {
                        "DOCX con elementos avanzados • requiere modo compatibilidad"
                    } else {
                        "${extension.uppercase()} requiere modo compatibilidad Office"
                    }
                }
                runOnUiThread {
                    jobsRepo.save(jobs)
                    btnPrint.isEnabled = true
                    refreshUi()
                    if (converted.isNotEmpty()) {
                        txtStatus.text = "${converted.size} documento(s) listos • ${remainingForFallback.size} requieren compatibilidad"
                        directPrintPdfs(converted, ticket)
                    } else {
                        txtStatus.text = "Este formato necesita compatibilidad Office avanzada."
                        AlertDialog.Builder(this)
                            .setTitle("Formato Office avanzado")
                            .setMessage("DOCX normal se convierte directamente dentro del teléfono. Este archivo usa un formato o elementos que requieren compatibilidad completa de Office. Puedes activar FENIX Convert en un PC para estos casos excepcionales.")
                            .setNegativeButton("CANCELAR", null)
                            .setNeutralButton("AVANZADO") { _, _ ->
                                startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_OPEN_ADVANCED, true))
                            }
                            .setPositiveButton("REINTENTAR") { _, _ -> convertOfficeAndPrint(remainingForFallback, ticket) }
                            .show()
                    }
                }
                return@Thread
            }

            runOnUiThread {
                txtStatus.text = "Convirtiendo ${remainingForFallback.size} documento(s) con compatibilidad completa…"
            }
            var fallbackFailed = 0
            // Server conversions run one after another; each failure leaves its job in
            // NEEDS_CONVERSION and adds to fallbackFailed.
            remainingForFallback.forEach { item ->
                val source = File(item.localPath)
                // Written as id + "_converted.pdf", kept apart from the native output name.
                val output = File(File(filesDir, "jobs").apply { mkdirs() }, item.id + "_converted.pdf")
                officeConverter.convertToPdf(source, item.displayName, item.mimeType, output, settings)
                    .onSuccess { pdf ->
                        val updated = PrintJobItem(
                            id = item.id,
                            displayName = item.displayName.substringBeforeLast('.', item.displayName) + ".pdf",
                            mimeType = "application/pdf",
                            localPath = pdf.absolutePath,
                            createdAt = item.createdAt,
                            status = JobStatus.READY,
                            message = "Preparado automáticamente",
                            sourceKey = item.sourceKey,
                            sourceDate = item.sourceDate,
                            autoLoaded = item.autoLoaded
                        )
                        runOnUiThread {
                            val index = jobs.indexOfFirst { it.id == item.id }
                            if (index >= 0) jobs[index] = updated
                        }
                        runCatching {
                            if (source.absolutePath != pdf.absolutePath && source.exists()) source.delete()
                        }
                        converted += updated
                    }
                    .onFailure {
                        item.status = JobStatus.NEEDS_CONVERSION
                        item.message = "Conversión: ${it.message ?: "error"}"
                        fallbackFailed++
                    }
            }
            runOnUiThread {
                jobsRepo.save(jobs)
                btnPrint.isEnabled = true
                refreshUi()
                // Native and server results are printed together as one batch.
                if (converted.isNotEmpty()) {
                    txtStatus.text = "Documento preparado • enviando a impresora…"
                    directPrintPdfs(converted, ticket)
                } else {
                    txtStatus.text = "No se pudo preparar el documento Office."
                    if (fallbackFailed > 0) toast("Falló la conversión de $fallbackFailed documento(s)")
                }
            }
        }.start()
    }

    private fun readMainTicket(): PrintTicket {
        // Copies are clamped here too, so a ticket never carries fewer than 1 or more than 99
        // copies.
        return PrintTicket(
            copies = mainCopies.coerceIn(1, 99),
            colorMode = currentColorMode
        )
    }

    private fun androidPrint() {
        val selected = selectedJobs()
        // Only the first selected PDF is used; other selected jobs are ignored, and no active
        // printer is needed.
        val item = selected.firstOrNull { it.mimeType == "application/pdf" }
            ?: run {
                toast("El respaldo Android requiere un PDF listo.")
                return
            }
        val file = File(item.localPath)
        if (!file.exists()) {
            toast("El archivo ya no existe.")
            return
        }
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The system print dialog starts with ISO A4 paper preselected.
        val attrs = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        printManager.print(item.displayName, PdfFilePrintAdapter(file), attrs)
    }

    private fun selectedJobs(): List<PrintJobItem> = jobs.filter { it.id in selectedJobIds }

    private fun toggleJobSelection(id: String) {
        // Toggles the id; refreshUi redraws the list, the job card and the print button.
        if (selectedJobIds.contains(id)) selectedJobIds.remove(id) else selectedJobIds.add(id)
        refreshUi()
    }

    private fun changeCopies(delta: Int) {
        // Example: at 99, +1 stays 99; at 1, -1 stays 1.
        mainCopies = (mainCopies + delta).coerceIn(1, 99)
        updateCopiesUi()
    }

    private fun updateCopiesUi() {
        txtCopiesValue.text = mainCopies.toString()
    }

    private fun setColorMode(mode: PrintColorMode) {
        currentColorMode = mode
        updateColorModeUi()
    }

    private fun updateColorModeUi() {
        val fenixBlue = ColorStateList.valueOf(getColor(R.color.fenix_blue_dark))
        val softBlue = ColorStateList.valueOf(getColor(R.color.soft_blue))
        val white = getColor(R.color.white)
        val blue = getColor(R.color.fenix_blue_dark)

        // The chosen mode's button gets the dark blue tint with white text and the other gets the
        // soft blue tint with dark blue text.
        if (currentColorMode == PrintColorMode.COLOR) {
            btnColor.backgroundTintList = fenixBlue
            btnColor.setTextColor(white)
            btnMono.backgroundTintList = softBlue
            btnMono.setTextColor(blue)
        } else {
            btnColor.backgroundTintList = softBlue
            btnColor.setTextColor(blue)
            btnMono.backgroundTintList = fenixBlue
            btnMono.setTextColor(white)
        }
    }

    private fun clearQueue() {
        // Only manually added jobs are removed; auto-loaded Downloads jobs stay until the next
        // sync drops them.
        val manual = jobs.filter { !it.autoLoaded }
        jobsRepo.deleteItems(manual)
        jobs.removeAll(manual.toSet())
        selectedJobIds.removeAll(manual.map { it.id }.toSet())
        // Saved before sorting; the order is not saved again here, and refreshUi re-sorts the
        // list.
        jobsRepo.save(jobs)
        sortJobsNewestFirst()
        refreshUi()
        val hasAuto = jobs.any { it.autoLoaded }
        txtStatus.text = if (hasAuto) {
            "Trabajos manuales limpiados • se conservan los 10 últimos de Descargas."
        } else {
            "Cola limpia."
        }
    }

    private fun refreshUi() {
        // Sorting and pruning come first so the adapter, counts and button all see the same state;
        // the adapter gets copies of the list and selection rather than the live collections.
        sortJobsNewestFirst()
        selectedJobIds.retainAll(jobs.map { it.id }.toSet())
        jobAdapter.submit(jobs.toList(), selectedJobIds.toSet())
        txtSelectedCount.text = when (selectedJobIds.size) {
            0 -> "0 seleccionados"
            1 -> "1 seleccionado"
            else -> "${selectedJobIds.size} seleccionados"
        }
        updateCurrentJobCard()
        // refreshPrinter also calls updatePrintButtonState, so the button is refreshed twice per
        // redraw.
        refreshPrinter()
        updatePrintButtonState()
    }

    private fun updateCurrentJobCard() {
        val selected = selectedJobs()
        when {
            selected.isEmpty() -> {
                txtCurrentJobName.text = "Selecciona un archivo"
                txtCurrentJobMeta.text = "Toca uno de los últimos archivos o abre uno desde WhatsApp"
                txtCurrentJobState.text = "SIN SELECCIÓN"
                txtCurrentJobState.setTextColor(getColor(R.color.muted))
            }
            selected.size == 1 -> {
                val item = selected.first()
                txtCurrentJobName.text = item.displayName
                // The mime checks come first, so an image or PDF gets its own label whatever its
                // status.
                txtCurrentJobMeta.text = when {
                    item.mimeType.startsWith("image/") -> "Foto • lista para Estudio de Fotos"
                    item.mimeType == "application/pdf" -> "PDF • listo para imprimir"
                    item.status == JobStatus.NEEDS_CONVERSION -> "Word / Office • conversión dentro del teléfono"
                    else -> "Documento"
                }
                txtCurrentJobState.text = friendlyStatus(item).uppercase()
                txtCurrentJobState.setTextColor(if (item.status == JobStatus.ERROR) getColor(R.color.danger_red) else getColor(R.color.success_green))
            }
            else -> {
                val photos = selected.count { it.mimeType.startsWith("image/") }
                val pdfs = selected.count { it.mimeType == "application/pdf" }
                val office = selected.count { it.status == JobStatus.NEEDS_CONVERSION }
                txtCurrentJobName.text = "${selected.size} trabajos seleccionados"
                txtCurrentJobMeta.text = listOf(
                    if (photos > 0) "$photos foto(s)" else null,
                    if (pdfs > 0) "$pdfs PDF" else null,
                    if (office > 0) "$office Office" else null
                ).filterNotNull().joinToString(" • ")
                txtCurrentJobState.text = "LISTOS PARA PREPARAR"
                txtCurrentJobState.setTextColor(getColor(R.color.fenix_blue_dark))
            }
        }
    }

    /**
     * The when has no else, so a new JobStatus value needs a branch here to compile.
     */
    private fun friendlyStatus(item: PrintJobItem): String = when (item.status) {
        JobStatus.RECEIVED -> "Recibido"
        JobStatus.PREPARING -> "Preparando"
        JobStatus.READY -> "Listo"
        JobStatus.NEEDS_CONVERSION -> if (item.displayName.endsWith(".docx", true)) "Word • conversión nativa" else "Office • conversión automática"
        JobStatus.SENDING -> "Enviando"
        JobStatus.ACCEPTED -> "Aceptado por impresora"
        JobStatus.PRINTED -> "Impreso"
        JobStatus.ERROR -> "Error • listo para reintentar"
    }

    private fun refreshPrinter() {
        val device = deviceRepo.getActiveOrNull()
        if (device == null) {
            txtPrinterDetail.text = "Sin impresora configurada"
            txtPrinterState.text = "Toca CAMBIAR para seleccionar una"
            txtPrinterState.setTextColor(getColor(R.color.muted))
            btnColor.isEnabled = true
        } else {
            txtPrinterDetail.text = device.name
            // Seen within the last 300000 ms (five minutes) counts as ready; a lastSeenAt of 0
            // never does.
            val recentlySeen = device.lastSeenAt > 0 && System.currentTimeMillis() - device.lastSeenAt < 5 * 60 * 1000L
            val caps = mutableListOf<String>()
            // Mode names are matched by substring in lower case. Example: ["monochrome"] gives
            // supportsColor false and supportsMono true, so "B/N" is shown; ["color",
            // "monochrome"] gives supportsColor true. An empty list counts as unknown.
            val knownColorModes = device.capabilities.colorModes.map { it.lowercase() }
            val hasKnownColorModes = knownColorModes.isNotEmpty()
            val supportsColor = knownColorModes.any { it.contains("color") && !it.contains("mono") }
            val supportsMono = knownColorModes.any { it.contains("mono") || it.contains("black") }
            if (supportsColor) caps += "Color" else if (supportsMono) caps += "B/N"
            if (device.capabilities.sides.any { it.contains("two-sided") }) caps += "Doble cara"

            val capText = caps.joinToString(" • ")
            txtPrinterState.text = buildString {
                append(if (recentlySeen) "● Lista para imprimir" else "○ Guardada • se verificará al imprimir")
                if (capText.isNotBlank()) append(" • $capText")
            }
            txtPrinterState.setTextColor(getColor(if (recentlySeen) R.color.success_green else R.color.muted))
            // Monochrome is forced only when modes are known and none is color. A later printer
            // with color enables the button again but leaves currentColorMode as it is.
            if (hasKnownColorModes && !supportsColor) {
                currentColorMode = PrintColorMode.MONOCHROME
                btnColor.isEnabled = false
            } else {
                btnColor.isEnabled = true
            }
            updateColorModeUi()
        }
        updatePrintButtonState()
    }

    private fun updatePrintButtonState() {
        val hasPrinter = deviceRepo.getActiveOrNull() != null
        val selected = selectedJobs()
        val hasJobs = selected.isNotEmpty()
        // A selection containing any SENDING or PREPARING job blocks printing, so the same jobs
        // cannot be sent twice.
        val isBusy = selected.any { it.status == JobStatus.SENDING || it.status == JobStatus.PREPARING }
        btnPrint.isEnabled = hasPrinter && hasJobs && !isBusy
        // The label follows the first missing condition: printer, then selection, then busy.
        btnPrint.text = when {
            !hasPrinter -> "SELECCIONA IMPRESORA"
            !hasJobs -> "SELECCIONA UN ARCHIVO"
            isBusy -> "PREPARANDO…"
            else -> "IMPRIMIR"
        }
    }

    private fun applySystemInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val root = findViewById<View>(R.id.rootMain)
            // The XML padding is read once, so each insets callback adds the bar heights to it
            // instead of adding them up.
            val left = root.paddingLeft
            val top = root.paddingTop
            val right = root.paddingRight
            val bottom = root.paddingBottom
            root.setOnApplyWindowInsetsListener { view, insets ->
                val typeMask = WindowInsets.Type.systemBars()
                val bars = insets.getInsets(typeMask)
                view.setPadding(left, top + bars.top, right, bottom + bars.bottom)
                insets
            }
            root.requestApplyInsets()
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        // Request codes let onActivityResult and onRequestPermissionsResult tell the picker, the
        // photo studio and the Downloads permission apart.
        private const val REQ_OPEN = 4001
        private const val REQ_PHOTO_STUDIO = 4002
        private const val REQ_RECENT_DOWNLOADS_PERMISSION = 4100
    }
}
