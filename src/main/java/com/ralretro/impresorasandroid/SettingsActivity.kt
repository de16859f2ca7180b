/*
 * Runs the settings screen for saved printers and for the office-document converter service.
 * Printer rows come from PrinterDeviceRepository. Picking a row fills the name and host form
 * through loadDevice; save, setDefault, test and discover write back through the repository and
 * then call refreshList to rebuild and reselect. Network work (probing, discovery, converter
 * health and converter search) runs on plain threads and returns through runOnUiThread before
 * touching views, with the triggering button disabled meanwhile. The devices and selectedId fields
 * link list position, form and repository actions.
 */
package com.ralretro.impresorasandroid

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.ralretro.impresorasandroid.data.ConversionSettings
import com.ralretro.impresorasandroid.data.ConversionSettingsRepository
import com.ralretro.impresorasandroid.data.PrinterDeviceRepository
import com.ralretro.impresorasandroid.model.PrinterDevice
import com.ralretro.impresorasandroid.print.OfficeConverterClient
import com.ralretro.impresorasandroid.print.OfficeConverterDiscovery
import com.ralretro.impresorasandroid.print.PrinterDiscovery

class SettingsActivity : Activity() {
    private lateinit var repo: PrinterDeviceRepository
    private lateinit var conversionRepo: ConversionSettingsRepository
    private lateinit var list: ListView
    private lateinit var editName: EditText
    private lateinit var editHost: EditText
    private lateinit var txtInfo: TextView
    private lateinit var txtCapabilities: TextView
    private lateinit var txtTechnical: TextView
    private lateinit var txtOfficeStatus: TextView
    private lateinit var editConverterUrl: EditText
    private lateinit var editConverterToken: EditText
    private lateinit var panelAdvanced: LinearLayout
    /**
     * Snapshot of repo.getAll() from the last refreshList; list click positions index into it, so
     * it is replaced together with the adapter.
     */
    private var devices: List<PrinterDevice> = emptyList()
    /**
     * Null means the form describes an unsaved printer, so currentFromForm creates a manual device
     * instead of editing an existing one.
     */
    private var selectedId: String? = null
    private val discovery = PrinterDiscovery()
    private val officeClient = OfficeConverterClient()
    private val officeDiscovery = OfficeConverterDiscovery(officeClient)

    override fun onCreate(savedInstanceState: Bundle?) {
        // applySystemInsets looks up rootSettings, so it must follow setContentView.
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_settings); applySystemInsets(); repo = PrinterDeviceRepository(this); conversionRepo = ConversionSettingsRepository(this)
        list = findViewById(R.id.listPrinters); editName = findViewById(R.id.editName); editHost = findViewById(R.id.editHost); txtInfo = findViewById(R.id.txtInfo); txtCapabilities = findViewById(R.id.txtCapabilities); txtTechnical = findViewById(R.id.txtTechnical); txtOfficeStatus = findViewById(R.id.txtOfficeStatus); editConverterUrl = findViewById(R.id.editConverterUrl); editConverterToken = findViewById(R.id.editConverterToken); panelAdvanced = findViewById(R.id.panelAdvanced)
        val conversion = conversionRepo.load(); editConverterUrl.setText(conversion.url); editConverterToken.setText(conversion.token)
        // getOrNull ignores a click whose position is past the end of devices.
        list.choiceMode = ListView.CHOICE_MODE_SINGLE; list.setOnItemClickListener { _, _, position, _ -> devices.getOrNull(position)?.let { loadDevice(it) } }
        findViewById<Button>(R.id.btnDiscover).setOnClickListener { discover() }; findViewById<Button>(R.id.btnDefault).setOnClickListener { setDefault() }; findViewById<Button>(R.id.btnAdvanced).setOnClickListener { toggleAdvanced() }; findViewById<Button>(R.id.btnNew).setOnClickListener { newDevice() }; findViewById<Button>(R.id.btnSave).setOnClickListener { save() }; findViewById<Button>(R.id.btnTestSettings).setOnClickListener { test() }; findViewById<Button>(R.id.btnDelete).setOnClickListener { deleteSelected() }; findViewById<Button>(R.id.btnFindConverter).setOnClickListener { findConverterAutomatically() }; findViewById<Button>(R.id.btnSaveConverter).setOnClickListener { saveConverter() }; findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        // Starts on the active printer; the intent extra only opens the advanced panel, it never
        // hides it.
        refreshList(repo.getActiveOrNull()?.id); refreshOfficeStatus(); if (intent.getBooleanExtra(EXTRA_OPEN_ADVANCED, false)) panelAdvanced.visibility = View.VISIBLE
    }

    private fun refreshList(selectId: String? = null) {
        // Each row is two lines: a star prefix only for the active printer, then the name, then a
        // recency marker from isRecent.
        devices = repo.getAll(); val active = repo.getActiveOrNull(); list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, devices.map { d -> buildString { if (d.id == active?.id) append("★ "); append(d.name); append('\n'); append(if (isRecent(d)) "● Lista" else "○ Guardada") } })
        val target = selectId ?: active?.id; val index = devices.indexOfFirst { it.id == target }
        // If the target id is not found but printers exist, nothing is checked and the form keeps
        // whatever it showed before.
        if (index >= 0) { list.setItemChecked(index, true); loadDevice(devices[index]) } else if (devices.isEmpty()) { selectedId = null; editName.setText(""); editHost.setText(""); txtInfo.text = "No hay impresoras configuradas"; txtCapabilities.text = "Pulsa BUSCAR IMPRESORAS. La app hará la parte técnica por ti."; txtTechnical.text = "" }
    }

    /**
     * The status line checks active before recency, so an active printer seen a minute ago still
     * shows as current. The technical block adds the TLS note only when a SHA-256 fingerprint is
     * stored.
     */
    private fun loadDevice(device: PrinterDevice) { selectedId = device.id; editName.setText(device.name); editHost.setText(device.host); val active = repo.getActiveOrNull(); txtInfo.text = if (device.id == active?.id) "★ Impresora actual" else if (isRecent(device)) "● Disponible" else "○ Guardada"; txtCapabilities.text = humanSummary(device); txtTechnical.text = buildString { append("IP: ").append(device.host); append('\n').append(device.getEndpointSummary().ifBlank { "Ruta de impresión pendiente" }); append('\n').append(device.capabilities.getSummary()); if (device.tlsFingerprintSha256 != null) append("\nIPPS verificado") } }
    /**
     * Matches are case-insensitive substrings. For example, colorModes ["monochrome", "color"] and
     * sides ["two-sided-long-edge"] give "Color • Doble cara". Colour modes without any "color"
     * entry give black and white, and when nothing matches the generic ready message is returned.
     */
    private fun humanSummary(device: PrinterDevice): String { val parts = mutableListOf<String>(); if (device.capabilities.colorModes.any { it.contains("color", true) }) parts.add("Color") else if (device.capabilities.colorModes.isNotEmpty()) parts.add("Blanco y negro"); if (device.capabilities.sides.any { it.contains("two-sided", true) }) parts.add("Doble cara"); if (device.capabilities.media.any { it.contains("a4", true) }) parts.add("A4"); return if (parts.isEmpty()) "Lista para usar. Las capacidades se ajustarán automáticamente al imprimir." else parts.joinToString(" • ") }
    /**
     * Recent means seen within 300000 ms (5 minutes); lastSeenAt of 0 counts as never seen.
     */
    private fun isRecent(device: PrinterDevice): Boolean = device.lastSeenAt > 0 && System.currentTimeMillis() - device.lastSeenAt < 5 * 60 * 1000L
    private fun toggleAdvanced() { panelAdvanced.visibility = if (panelAdvanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
    /**
     * Clearing selectedId and the list choice makes the next save create a new device rather than
     * overwrite the last one shown.
     */
    private fun newDevice() { selectedId = null; list.clearChoices(); panelAdvanced.visibility = View.VISIBLE; editName.setText(""); editHost.setText(""); txtInfo.text = "Agregar impresora manualmente"; txtCapabilities.text = "Solo escribe la IP. Los protocolos se detectan automáticamente."; txtTechnical.text = ""; editHost.requestFocus() }
    /**
     * Returns null and shows a toast when the host is blank. An existing device keeps its id,
     * keeps its old name if the name field is blank, and has every endpoint moved to the new host;
     * otherwise the repository builds a manual device from the untrimmed name.
     */
    private fun currentFromForm(): PrinterDevice? { val host = editHost.text.toString().trim(); if (host.isBlank()) { toast("Escribe la IP o nombre de red de la impresora"); return null }; val existing = devices.firstOrNull { it.id == selectedId }; return if (existing != null) existing.copy(name = editName.text.toString().trim().ifBlank { existing.name }, host = host, endpoints = existing.endpoints.map { it.copy(host = host) }) else repo.createManual(editName.text.toString(), host) }
    /**
     * The return inside the argument aborts the save when the form is invalid; the upserted copy's
     * id is kept so refreshList reselects it.
     */
    private fun save() { repo.upsert(currentFromForm() ?: return).also { selectedId = it.id }; refreshList(selectedId); toast("Impresora guardada") }
    /**
     * With a device selected, its stored copy is used and unsaved form edits are not applied; the
     * form is read only when nothing is selected.
     */
    private fun setDefault() { val device = devices.firstOrNull { it.id == selectedId } ?: currentFromForm() ?: return; val saved = repo.upsert(device); repo.setActive(saved.id); selectedId = saved.id; refreshList(saved.id); toast("${saved.name} lista para imprimir") }
    /**
     * The run block shows a toast and leaves the function when nothing is selected.
     */
    private fun deleteSelected() { val id = selectedId ?: run { toast("Selecciona una impresora"); return }; repo.delete(id); selectedId = null; refreshList(); toast("Impresora eliminada") }
    /**
     * Probes the form's device without saving it first; only a successful probe result is upserted
     * and selected, and a failure leaves the repository unchanged.
     */
    private fun test() { val device = currentFromForm() ?: return; val button = findViewById<Button>(R.id.btnTestSettings); txtInfo.text = "Verificando impresora…"; button.isEnabled = false; Thread { val result = discovery.probe(device); runOnUiThread { button.isEnabled = true; result.onSuccess { repo.upsert(it).also { saved -> selectedId = saved.id; refreshList(saved.id); txtInfo.text = "✓ Impresora lista"; toast("Conexión verificada") } }.onFailure { txtInfo.text = "No se pudo conectar"; toast("La impresora no respondió") } } }.start() }
    /**
     * mergeDiscovered also runs on the background thread. After a non-empty search, the first
     * merged device with a nonzero lastSeenAt is selected, or the active printer when none has
     * one.
     */
    private fun discover() { val button = findViewById<Button>(R.id.btnDiscover); button.isEnabled = false; txtInfo.text = "Buscando impresoras…"; txtCapabilities.text = "La app detectará la configuración automáticamente."; Thread { val found = discovery.discover(this); val merged = repo.mergeDiscovered(found); runOnUiThread { button.isEnabled = true; if (found.isEmpty()) { txtInfo.text = "No encontré impresoras"; txtCapabilities.text = "Comprueba que el teléfono y la impresora estén en la misma Wi-Fi." } else { refreshList(merged.firstOrNull { it.lastSeenAt > 0 }?.id); txtInfo.text = "✓ ${found.size} impresora(s) encontrada(s)"; txtCapabilities.text = "Selecciona una y pulsa USAR ESTA IMPRESORA." } } }.start() }
    /**
     * Unconfigured settings skip the network check entirely; otherwise the status shows a checking
     * message until the health call returns.
     */
    private fun refreshOfficeStatus() { val settings = conversionRepo.load(); if (!settings.configured) { txtOfficeStatus.text = "Office automático: se detectará cuando lo necesites"; return }; txtOfficeStatus.text = "Office automático: verificando…"; Thread { val ok = officeClient.health(settings); runOnUiThread { txtOfficeStatus.text = if (ok) "✓ Office automático listo" else "Office automático: servicio no disponible" } }.start() }
    private fun findConverterAutomatically() {
        val button = findViewById<Button>(R.id.btnFindConverter)
        button.isEnabled = false
        txtOfficeStatus.text = "Buscando FENIX Convert en la red…"
        Thread {
            // Discovery runs off the UI thread and yields a Result, handled below once back on the
            // UI thread.
            val result = officeDiscovery.discover(this)
            runOnUiThread {
                button.isEnabled = true
                result.onSuccess { settings ->
                    conversionRepo.save(settings)
                    editConverterUrl.setText(settings.url)
                    editConverterToken.setText(settings.token)
                    txtOfficeStatus.text = "✓ Office automático listo"
                    toast("FENIX Convert detectado")
                }.onFailure {
                    // On failure the stored settings and fields are left as they were.
                    txtOfficeStatus.text = "No encontrado. Enciende FENIX Convert en el PC."
                    toast("No encontré FENIX Convert en esta red")
                }
            }
        }.start()
    }
    /**
     * Both values are trimmed and saved even when blank; refreshOfficeStatus then reloads them
     * from the repository to decide whether to check health.
     */
    private fun saveConverter() { val url = editConverterUrl.text.toString().trim(); val token = editConverterToken.text.toString().trim(); conversionRepo.save(ConversionSettings(url = url, token = token)); refreshOfficeStatus(); toast("Configuración avanzada guardada") }
    /**
     * Only on API 30 and later. The layout's original padding is captured once so repeated inset
     * dispatches add the system bar heights to that base instead of stacking; only top and bottom
     * change.
     */
    private fun applySystemInsets() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { val root = findViewById<View>(R.id.rootSettings); val left = root.paddingLeft; val top = root.paddingTop; val right = root.paddingRight; val bottom = root.paddingBottom; root.setOnApplyWindowInsetsListener { view, insets -> val b = insets.getInsets(WindowInsets.Type.systemBars()); view.setPadding(left, top + b.top, right, bottom + b.bottom); insets }; root.requestApplyInsets() } }
    private fun toast(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    /**
     * Intent extra key read in onCreate; true makes the screen open with the advanced panel
     * visible.
     */
    companion object { const val EXTRA_OPEN_ADVANCED = "open_advanced" }
}
