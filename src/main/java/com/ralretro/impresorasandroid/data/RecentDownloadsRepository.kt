/*
 * Lists the newest printable items in the MediaStore Downloads collection, gated on the
 * READ_EXTERNAL_STORAGE permission. Callers check hasAutomaticAccess, ask for the permission
 * through requestAutomaticAccess from an Activity (the answer arrives in that activity's
 * permission callback), and then call latestSupported. latestSupported filters rows with
 * DocumentNormalizer.isSupported and returns content URIs that DocumentNormalizer.fromUri can
 * import.
 */
package com.ralretro.impresorasandroid.data

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.ralretro.impresorasandroid.print.DocumentNormalizer

/**
 * Reads the newest printable files in Downloads (MediaStore's Downloads collection) once the user
 * has allowed it.
 */
class RecentDownloadsRepository(private val context: Context) {
    /**
     * sourceKey is built from the MediaStore row id as "download:<id>", so the same download gets
     * the same key on every scan.
     */
    data class RecentDownload(
        val uri: Uri,
        val mimeType: String?,
        val sourceKey: String,
        val downloadedAt: Long
    )

    fun hasAutomaticAccess(): Boolean =
        context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED

    fun requestAutomaticAccess(activity: Activity, requestCode: Int) {
        activity.requestPermissions(arrayOf(PERMISSION), requestCode)
    }

    /** Newest first, as MediaStore sorts them; DATE_ADDED is in seconds, downloadedAt in milliseconds. */
    fun latestSupported(limit: Int): List<RecentDownload> {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED
        )
        val found = mutableListOf<RecentDownload>()
        // A null cursor is not treated as an empty folder: error throws IllegalStateException with
        // the message shown.
        context.contentResolver.query(collection, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { cursor ->
            while (found.size < limit && cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // A null display name becomes an empty string, which leaves the MIME type alone to
                // decide support.
                val name = cursor.getString(1).orEmpty()
                val mimeType = cursor.getString(2)
                if (!DocumentNormalizer.isSupported(name, mimeType)) continue
                found += RecentDownload(
                    uri = ContentUris.withAppendedId(collection, id),
                    mimeType = mimeType,
                    sourceKey = "download:$id",
                    downloadedAt = cursor.getLong(3) * 1000L
                )
            }
        } ?: error("No se pudo leer Descargas")
        return found
    }

    private companion object {
        const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
