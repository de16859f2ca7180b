/*
 * Reads and writes ConversionSettings in the private preferences file fenix_convert_v1. Missing
 * keys load as empty strings, values are trimmed on save, and apply writes asynchronously.
 */
package com.ralretro.impresorasandroid.data

import android.content.Context

class ConversionSettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("fenix_convert_v1", Context.MODE_PRIVATE)

    fun load(): ConversionSettings = ConversionSettings(
        url = prefs.getString("url", "") ?: "",
        token = prefs.getString("token", "") ?: ""
    )

    fun save(settings: ConversionSettings) {
        prefs.edit()
            .putString("url", settings.url.trim())
            .putString("token", settings.token.trim())
            .apply()
    }
}
