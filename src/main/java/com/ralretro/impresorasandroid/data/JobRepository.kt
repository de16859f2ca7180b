/*
 * Stores the whole job list as a single JSON array string under "jobs" in the private preferences
 * file print_jobs, and deletes the local files that jobs point to. load rebuilds the items, and
 * save overwrites the stored list in full. cleanupExpired removes old jobs from the caller's list,
 * deletes their files and saves the result. deleteItems only deletes files, so the caller must
 * still save the shorter list. clear deletes the files and the stored key.
 */
package com.ralretro.impresorasandroid.data

import android.content.Context
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class JobRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("print_jobs", Context.MODE_PRIVATE)

    fun load(): MutableList<PrintJobItem> {
        val raw = prefs.getString("jobs", "[]") ?: "[]"
        val out = mutableListOf<PrintJobItem>()
        // If the JSON is malformed or an entry is not an object, parsing stops and the jobs read
        // up to that point are returned.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val path = o.optString("localPath", "")
                // A job whose file is missing is skipped, and it leaves storage only when the list
                // is next saved.
                if (path.isBlank() || !File(path).exists()) continue
                // A missing createdAt becomes the current time, which restarts that job's expiry
                // window. A missing or unknown status becomes READY.
                out += PrintJobItem(
                    id = o.optString("id"),
                    displayName = o.optString("displayName", "Trabajo"),
                    mimeType = o.optString("mimeType", "application/octet-stream"),
                    localPath = path,
                    createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                    status = runCatching { JobStatus.valueOf(o.optString("status", JobStatus.READY.name)) }.getOrDefault(JobStatus.READY),
                    message = o.optString("message", ""),
                    sourceKey = o.optString("sourceKey", ""),
                    sourceDate = o.optLong("sourceDate", 0L),
                    autoLoaded = o.optBoolean("autoLoaded", false)
                )
            }
        }
        return out
    }

    fun save(items: List<PrintJobItem>) {
        val arr = JSONArray()
        items.forEach { job ->
            arr.put(JSONObject().apply {
                put("id", job.id)
                put("displayName", job.displayName)
                put("mimeType", job.mimeType)
                put("localPath", job.localPath)
                put("createdAt", job.createdAt)
                put("status", job.status.name)
                put("message", job.message)
                put("sourceKey", job.sourceKey)
                put("sourceDate", job.sourceDate)
                put("autoLoaded", job.autoLoaded)
            })
        }
        // apply writes in the background, so the call returns before the data is on disk.
        prefs.edit().putString("jobs", arr.toString()).apply()
    }

    fun deleteItems(items: Collection<PrintJobItem>) {
        items.forEach { deleteJobFiles(it) }
    }

    fun clear(items: List<PrintJobItem>) {
        items.forEach { deleteJobFiles(it) }
        prefs.edit().remove("jobs").apply()
    }

    /**
     * The default is 86,400,000 ms, or 24 hours, and the check is strictly greater. A job created
     * 25 hours ago expires, while one exactly 24 hours old stays.
     */
    fun cleanupExpired(items: MutableList<PrintJobItem>, maxAgeMs: Long = 24L * 60L * 60L * 1000L): Int {
        val now = System.currentTimeMillis()
        val expired = items.filter { now - it.createdAt > maxAgeMs }
        if (expired.isEmpty()) return 0
        expired.forEach { deleteJobFiles(it) }
        // The caller's list is changed in place before it is saved, so memory and storage match.
        items.removeAll(expired.toSet())
        save(items)
        return expired.size
    }

    private fun deleteJobFiles(job: PrintJobItem) {
        // The result and any exception are ignored, so a file that fails to delete stays on disk
        // even though its job is removed.
        runCatching { File(job.localPath).delete() }
    }
}
