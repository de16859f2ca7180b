/*
 * FakeMediaStore answers MediaStore queries, type lookups and file opens from a companion list
 * shared by every instance, so tests change what the app sees by editing that list between
 * resumes. RecentDownloadsTest fills it with twelve downloads and checks two cases. With read
 * permission, MainActivity loads the ten newest printable files, newest first, and reloads them on
 * resume. Without permission, it asks once and remembers a declined prompt on the next launch.
 */
package com.ralretro.impresorasandroid

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.ListView
import android.widget.TextView
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Android's MediaStore is the host's; this provider plays its Downloads collection. */
class FakeMediaStore : ContentProvider() {
    /**
     * addedSeconds is in seconds, the unit of DATE_ADDED, and also sets the order of results.
     */
    data class Row(val id: Long, val name: String, val mime: String, val addedSeconds: Long, val file: File)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // With no projection, the cursor has only the display-name column.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        // A collection URI with no numeric id yields -1 and lists every row; an item URI keeps
        // only that id. Selection, args and sort are ignored.
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        // Newest first: the DATE_ADDED DESC that the repository asks for.
        rows.filter { id < 0 || it.id == id }.sortedByDescending { it.addedSeconds }.forEach { row ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    // Every column not matched here, display name included, gets the file name.
                    MediaStore.MediaColumns._ID -> row.id
                    MediaStore.MediaColumns.MIME_TYPE -> row.mime
                    MediaStore.MediaColumns.DATE_ADDED -> row.addedSeconds
                    else -> row.name
                }
            })
        }
        return cursor
    }

    /**
     * An id with no row gives a null type.
     */
    override fun getType(uri: Uri) = rows.firstOrNull { it.id == ContentUris.parseId(uri) }?.mime

    /**
     * first throws when no row has the id; the file opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows.first { it.id == ContentUris.parseId(uri) }.file, ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Writes are not supported: insert returns null, and delete and update touch no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Static, so it outlives each test within the JVM; downloads clears it before filling it.
         */
        val rows = mutableListOf<Row>()
    }
}

@RunWith(RobolectricTestRunner::class)
class RecentDownloadsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun downloads() {
        // Registered under MediaStore's authority, so the app's resolver queries reach this
        // provider.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val dir = File(context.cacheDir, "Download").apply { mkdirs() }
        // Seconds since the epoch, matching DATE_ADDED.
        val now = System.currentTimeMillis() / 1000
        FakeMediaStore.rows.clear()
        // Twelve files, one minute apart, 12 the newest; number 6 is of a kind the app doesn't take.
        for (n in 1..12L) {
            val name = if (n == 6L) "archivo6.zip" else "descarga$n.pdf"
            val file = File(dir, name).apply { if (n == 6L) writeText("zip") else writePdf(this) }
            // Number 12 gets now and number 1 gets now minus 660 seconds, so the higher the
            // number, the newer the file.
            FakeMediaStore.rows += FakeMediaStore.Row(n, name, if (n == 6L) "application/zip" else "application/pdf", now - (12 - n) * 60, file)
        }
    }

    /**
     * Reads the queue from the list adapter, the way the screen shows it.
     */
    private fun MainActivity.queue(): List<PrintJobItem> {
        val adapter = findViewById<ListView>(R.id.listJobs).adapter
        return (0 until adapter.count).map { adapter.getItem(it) as PrintJobItem }
    }

    @Test
    fun theTenNewestPrintableDownloadsFollowTheFolder() {
        downloads()
        // Permission is granted before launch, so the app loads without prompting.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        waitUntil { status.text.startsWith("Descargas automáticas") }
        assertEquals("Descargas automáticas • 10 de 10 archivo(s) • más reciente arriba", status.text.toString())
        // Eleven printable files, minus the oldest, leaves 12 down to 2 without 6, which is ten
        // names; descarga1 is left out.
        assertEquals((12 downTo 2).filter { it != 6 }.map { "descarga$it.pdf" }, activity.queue().map { it.displayName })
        assertEquals(true, activity.queue().all { it.autoLoaded })

        // With 12 gone, resuming reloads 11 down to 1 without 6; descarga1 now enters at the
        // bottom.
        FakeMediaStore.rows.removeAll { it.id == 12L }
        controller.pause().resume()
        waitUntil { activity.queue().none { it.displayName == "descarga12.pdf" } && activity.queue().size == 10 }
        assertEquals("descarga1.pdf", activity.queue().last().displayName)
    }

    @Test
    fun withoutAccessThePromptShowsOnceAndAhoraNoIsRemembered() {
        downloads()
        // No permission is granted here, so launching shows the prompt.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("10 últimos archivos automáticos", shadowOf(prompt).title)
        // The negative button declines the prompt, leaving the queue empty.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { first.findViewById<TextView>(R.id.txtStatus).text.startsWith("Carga automática desactivada") }
        assertEquals(0, first.queue().size)

        // Clearing the latest dialog lets the null check prove the second launch opened none.
        ShadowAlertDialog.reset()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Carga automática desactivada • + ARCHIVOS sigue disponible.", second.findViewById<TextView>(R.id.txtStatus).text.toString())
    }
}
