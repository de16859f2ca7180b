/*
 * Drives SettingsActivity against the printers and converter running on the test LAN. It covers
 * probing a hand-entered host, saving, defaulting and deleting a printer, and migrating profiles
 * kept under an older preferences key. It also covers discovering printers by scanning the LAN and
 * finding or checking the Office converter. The helpers read text, press buttons and turn list
 * rows into strings. Each wait polls the main looper, since probes and scans post their results
 * back from worker threads.
 */
package com.ralretro.impresorasandroid

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ralretro.impresorasandroid.data.ConversionSettingsRepository
import com.ralretro.impresorasandroid.data.PrinterDeviceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun start(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingsActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /**
     * Each row's toString carries the star for the active printer, the name and a status line.
     */
    private fun SettingsActivity.rows(): List<String> {
        val list = findViewById<ListView>(R.id.listPrinters)
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun manualPrinterIsProbedOverIppsAndAChangedCertificateIsRefused() {
        val activity = start()
        activity.click(R.id.btnNew)
        // Only the host is entered; the saved name below comes from the printer's own answer.
        activity.findViewById<EditText>(R.id.editHost).setText(lanHost)
        activity.click(R.id.btnTestSettings)
        waitUntil { activity.text(R.id.txtInfo) == "✓ Impresora lista" }
        assertTrue(activity.text(R.id.txtCapabilities), activity.text(R.id.txtCapabilities).startsWith("Color"))
        assertTrue(activity.text(R.id.txtTechnical), activity.text(R.id.txtTechnical).contains("PDF • JPEG"))
        assertTrue(activity.text(R.id.txtTechnical).endsWith("IPPS verificado"))
        val repo = PrinterDeviceRepository(context)
        val saved = repo.getAll().single()
        assertEquals("Acme Color Laser", saved.name)
        // The first successful IPPS probe stores the certificate fingerprint.
        assertNotNull(saved.tlsFingerprintSha256)

        // Replacing the stored fingerprint with another value makes the next probe end in a failed
        // connection.
        repo.upsert(saved.copy(tlsFingerprintSha256 = "00".repeat(32)))
        // A new activity with no press of new acts on the printer already saved.
        val again = start()
        again.click(R.id.btnTestSettings)
        waitUntil { again.text(R.id.txtInfo) == "No se pudo conectar" }
    }

    @Test
    fun manualPrinterIsSavedUsedAndDeleted() {
        val activity = start()
        activity.click(R.id.btnNew)
        activity.findViewById<EditText>(R.id.editName).setText("Oficina")
        activity.findViewById<EditText>(R.id.editHost).setText("oficina.lan")
        activity.click(R.id.btnSave)
        // A lone saved printer is starred as active and shows the saved-but-unprobed status.
        assertEquals(listOf("★ Oficina\n○ Guardada"), activity.rows())
        activity.click(R.id.btnDefault)
        assertEquals("oficina.lan", PrinterDeviceRepository(context).getActiveOrNull()?.host)
        activity.click(R.id.btnDelete)
        assertEquals("No hay impresoras configuradas", activity.text(R.id.txtInfo))
    }

    @Test
    fun olderPrinterProfilesAreMigrated() {
        // Profiles a and b share a host and become one device with both endpoints; b's empty name
        // does not replace "Oficina"; active_id c makes Casa the starred one.
        val legacy = """[
            {"id":"a","name":"Oficina","host":"oficina.lan","protocol":"IPP","port":631},
            {"id":"b","name":"","host":"oficina.lan","protocol":"RAW_9100","port":9100},
            {"id":"c","name":"Casa","host":"casa.lan","protocol":"IPP","port":631}]"""
        // commit writes synchronously, so the old data is in place before the activity starts.
        context.getSharedPreferences("printer_profiles_v2", Context.MODE_PRIVATE).edit()
            .putString("profiles", legacy).putString("active_id", "c").commit()
        val activity = start()
        assertEquals(listOf("Oficina\n○ Guardada", "★ Casa\n○ Guardada"), activity.rows())
        val office = PrinterDeviceRepository(context).getAll().first { it.host == "oficina.lan" }
        // The IPP endpoint gains the /ipp/print path, and the raw one keeps port 9100.
        assertEquals("IPP 631/ipp/print • RAW 9100", office.getEndpointSummary())
    }

    @Test
    fun discoveryFindsThePrinterOnTheLan() {
        joinTestLan(context)
        val activity = start()
        activity.click(R.id.btnDiscover)
        // The discover button stays disabled during the scan, so its re-enabling marks the end,
        // allowing up to 120 seconds.
        waitUntil(120) { activity.findViewById<Button>(R.id.btnDiscover).isEnabled }
        assertEquals("✓ 1 impresora(s) encontrada(s)", activity.text(R.id.txtInfo))
        assertEquals(listOf("★ Acme Color Laser\n● Lista"), activity.rows())

        // Unlinked, the Wi-Fi link has no address, so there is no subnet to scan.
        joinTestLan(context, linked = false)
        activity.click(R.id.btnDiscover)
        waitUntil(120) { activity.findViewById<Button>(R.id.btnDiscover).isEnabled }
        assertEquals("No encontré impresoras", activity.text(R.id.txtInfo))
    }

    @Test
    fun converterIsFoundOnTheLanAndAHandSetOneIsChecked() {
        joinTestLan(context)
        val activity = start()
        ConverterService().use {
            activity.click(R.id.btnFindConverter)
            waitUntil(60) { activity.findViewById<Button>(R.id.btnFindConverter).isEnabled }
            // While the service runs, the search fills the URL field and also stores it.
            assertEquals("✓ Office automático listo", activity.text(R.id.txtOfficeStatus))
            assertEquals("http://$lanHost:8787/convert", activity.text(R.id.editConverterUrl))
            assertEquals("http://$lanHost:8787/convert", ConversionSettingsRepository(context).load().url)
        }
        // The service has been closed by now, so checking the same URL reports it unavailable.
        activity.findViewById<EditText>(R.id.editConverterUrl).setText("http://$lanHost:8787/convert")
        activity.click(R.id.btnSaveConverter)
        waitUntil { activity.text(R.id.txtOfficeStatus) == "Office automático: servicio no disponible" }
    }
}
