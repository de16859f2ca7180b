/*
 * Describes one print file, where only status and message can change after creation. The source
 * fields default to an empty string, zero and false.
 */
package com.ralretro.impresorasandroid.model

data class PrintJobItem(
    val id: String,
    val displayName: String,
    val mimeType: String,
    val localPath: String,
    val createdAt: Long,
    var status: JobStatus,
    var message: String = "",
    val sourceKey: String = "",
    val sourceDate: Long = 0L,
    val autoLoaded: Boolean = false
)
