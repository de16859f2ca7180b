/*
 * Stores printer devices as a JSON array in SharedPreferences and tracks which one is active.
 * Every read goes through getAll, which first runs the one-time legacy migration and then parses
 * the stored array. Writes load the whole list, change it in memory and rewrite it through
 * persist. upsert matches an incoming device by id or by non-blank host and merges it into the
 * stored entry, keeping the stored id. Migration groups legacy rows by host into one device each
 * and then sets a flag so later reads skip it, even when the legacy data fails to parse.
 */
package com.ralretro.impresorasandroid.data

import android.content.Context
import com.ralretro.impresorasandroid.model.PrinterCapabilities
import com.ralretro.impresorasandroid.model.PrinterDevice
import com.ralretro.impresorasandroid.model.PrinterEndpoint
import com.ralretro.impresorasandroid.model.PrinterEndpointKind
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Repositorio de [PrinterDevice] con merge idempotente por `host`.
 *
 * Reglas:
 * - [upsert]: identifica el device existente por `id` o por `host` (endpoints
 *   IPP/RAW del mismo host se consolidan en un PrinterDevice).
 * - [mergeDiscovered]: aplica [upsert] a cada device descubierto.
 * - [delete]: borra y, si el activo lo era, selecciona otro automáticamente.
 * - [getActiveOrNull]: si hay activo colgado o ninguno, escoge el primero disponible.
 *
 * Migración: al primer [getAll] o [getActiveOrNull], si aún no se migró y
 * existen datos en las prefs v2 legacy (printer_profiles_v2), los migra
 * automáticamente (agrupando filas IPP/RAW por host).
 */
class PrinterDeviceRepository(private val context: Context) {

    /**
     * Two separate preference files: this class writes the first and only ever reads the second.
     */
    private val prefs = context.getSharedPreferences("printer_devices_v1", Context.MODE_PRIVATE)
    private val legacyPrefs = context.getSharedPreferences("printer_profiles_v2", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_DEVICES = "devices"
        private const val KEY_ACTIVE_ID = "active_id"
        private const val KEY_MIGRATED = "legacy_migrated"
    }

    // ───────── Lectura ─────────

    fun getAll(): MutableList<PrinterDevice> {
        // Migration must run before the read so that the very first caller already sees migrated
        // devices.
        migrateLegacyIfNeeded()
        val raw = prefs.getString(KEY_DEVICES, "[]") ?: "[]"
        // Any parse failure yields an empty list instead of throwing; the next write then replaces
        // the unreadable value with the new list.
        return runCatching {
            val arr = JSONArray(raw)
            MutableList(arr.length()) { i -> arr.getJSONObject(i).toPrinterDevice() }
        }.getOrDefault(mutableListOf())
    }

    fun getActiveOrNull(): PrinterDevice? {
        val all = getAll()
        val activeId = prefs.getString(KEY_ACTIVE_ID, null)
        val byId = all.firstOrNull { it.id == activeId }
        if (byId != null) return byId
        val first = all.firstOrNull()
        // A stale or missing active id is repaired by storing the first device's id; with no
        // devices the key is left alone and null is returned.
        if (first != null) setActive(first.id)
        return first
    }

    fun setActive(id: String) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so reads later in the same process see the new id.
        prefs.edit().putString(KEY_ACTIVE_ID, id).apply()
    }

    // ───────── Escritura ─────────

    /**
     * Inserta o actualiza [device]. El "match" preexistente es:
     *  - Por `id` si vienen iguales.
     *  - Por `host` (no vacío) si ya hay un device con ese host.
     * En el segundo caso, conserva el `id` original y consolida endpoints y
     * capabilities (el merge prioriza valores más nuevos/no-vacíos).
     */
    fun upsert(device: PrinterDevice): PrinterDevice {
        val all = getAll()
        val idx = all.indexOfFirst { it.id == device.id || (it.host.isNotBlank() && it.host == device.host) }
        val merged = if (idx >= 0) merge(all[idx], device) else device
        if (idx >= 0) all[idx] = merged else all.add(merged)
        persist(all)
        // An active id is only set when none exists, so the first device ever inserted becomes
        // active.
        if (prefs.getString(KEY_ACTIVE_ID, null).isNullOrBlank()) {
            setActive(merged.id)
        }
        return merged
    }

    /**
     * Aplica [upsert] a una lista de devices nuevos. Útil tras un discover.
     * Devuelve la lista completa resultante (los preexistentes mantienen su
     * ID original).
     */
    fun mergeDiscovered(devices: List<PrinterDevice>): List<PrinterDevice> {
        // Each upsert reloads and rewrites the full list, so input entries that share a host also
        // consolidate with each other.
        devices.forEach { upsert(it) }
        return getAll()
    }

    /** Borra por id. Si era el activo, selecciona otro (o ninguno). */
    fun delete(id: String): Boolean {
        val all = getAll()
        val before = all.size
        all.removeAll { it.id == id }
        // An unknown id returns false without writing anything.
        if (all.size == before) return false
        persist(all)
        val activeId = prefs.getString(KEY_ACTIVE_ID, null)
        if (activeId == id) {
            // The replacement is whatever is now first in stored order; removing the key when the
            // list is empty makes getActiveOrNull return null.
            val nextId = all.firstOrNull()?.id
            prefs.edit().apply {
                if (nextId == null) remove(KEY_ACTIVE_ID) else putString(KEY_ACTIVE_ID, nextId)
            }.apply()
        }
        return true
    }

    /**
     * Crea un device manualmente con endpoints IPP 631 + RAW 9100 estándar.
     */
    fun createManual(name: String, host: String): PrinterDevice {
        val cleanHost = host.trim()
        val id = "net-${cleanHost.replace(Regex("[^a-zA-Z0-9]+"), "-")}-" + UUID.randomUUID().toString().take(6)
        // The "Impresora " prefix of this fallback is what merge treats as a placeholder name.
        val displayName = name.trim().ifBlank { "Impresora $cleanHost" }
        val endpoints = listOf(
            PrinterEndpoint(PrinterEndpointKind.IPP, cleanHost, 631, "/ipp/print"),
            PrinterEndpoint(PrinterEndpointKind.RAW_9100, cleanHost, 9100, "/")
        )
        return PrinterDevice(
            id = id,
            name = displayName,
            host = cleanHost,
            endpoints = endpoints
        )
    }

    // ───────── Helpers de merge ─────────

    private fun merge(old: PrinterDevice, new: PrinterDevice): PrinterDevice {
        // The dedupe key covers kind, host, port and path, and old endpoints come first, so on a
        // duplicate the old instance is kept. Example: old [IPP 631] plus new [IPP 631, RAW 9100]
        // gives two endpoints.
        val mergedEndpoints = (old.endpoints + new.endpoints)
            .distinctBy { listOf(it.kind.name, it.host, it.port.toString(), it.path) }
        // New capabilities replace the old ones only when they carry formats or a timestamp, so an
        // empty probe keeps what was learned earlier.
        val mergedCaps = if (new.capabilities.formats.isNotEmpty() || new.capabilities.lastUpdatedAt > 0) {
            new.capabilities
        } else {
            old.capabilities
        }
        // The name comes from the new makeAndModel if it is non-blank, otherwise from the new name
        // unless that is blank or a generated "Impresora …" placeholder, otherwise from the old
        // name. Fields not listed here, such as host, come from the new device.
        return new.copy(
            id = old.id,
            name = new.capabilities.makeAndModel
                ?.takeIf { it.isNotBlank() }
                ?: new.name.takeIf { it.isNotBlank() && !it.startsWith("Impresora ") }
                ?: old.name,
            endpoints = mergedEndpoints,
            capabilities = mergedCaps,
            tlsFingerprintSha256 = new.tlsFingerprintSha256 ?: old.tlsFingerprintSha256,
            lastSeenAt = maxOf(old.lastSeenAt, new.lastSeenAt)
        )
    }

    private fun persist(all: List<PrinterDevice>) {
        val arr = JSONArray()
        all.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY_DEVICES, arr.toString()).apply()
    }

    // ───────── Serialización ─────────

    private fun PrinterDevice.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("host", host)
        // JSONObject.NULL keeps the key present with a null value, which optNullableString reads
        // back as null.
        put("tlsFingerprintSha256", tlsFingerprintSha256 ?: JSONObject.NULL)
        put("lastSeenAt", lastSeenAt)
        put("endpoints", JSONArray().apply {
            endpoints.forEach { ep ->
                put(JSONObject().apply {
                    put("kind", ep.kind.name)
                    put("host", ep.host)
                    put("port", ep.port)
                    put("path", ep.path)
                })
            }
        })
        put("capabilities", JSONObject().apply {
            // Sets are written as arrays in the sets' iteration order.
            put("formats", JSONArray(capabilities.formats.toList()))
            put("media", JSONArray(capabilities.media.toList()))
            put("sides", JSONArray(capabilities.sides.toList()))
            put("colorModes", JSONArray(capabilities.colorModes.toList()))
            put("ippVersions", JSONArray(capabilities.ippVersions.toList()))
            put("makeAndModel", capabilities.makeAndModel ?: JSONObject.NULL)
            put("printerName", capabilities.printerName ?: JSONObject.NULL)
            put("lastUpdatedAt", capabilities.lastUpdatedAt)
        })
    }

    private fun JSONObject.toPrinterDevice(): PrinterDevice {
        val epsArr = optJSONArray("endpoints") ?: JSONArray()
        // An endpoint without its own host inherits the device host. An unknown or missing kind
        // becomes IPP, and a missing port becomes 631.
        val endpoints = List(epsArr.length()) { i ->
            val e = epsArr.getJSONObject(i)
            PrinterEndpoint(
                kind = runCatching { PrinterEndpointKind.valueOf(e.optString("kind")) }
                    .getOrDefault(PrinterEndpointKind.IPP),
                host = e.optString("host", optString("host", "")),
                port = e.optInt("port", 631),
                path = e.optString("path", "/")
            )
        }
        val c = optJSONObject("capabilities") ?: JSONObject()
        // A record without an id gets a fresh random UUID on every load until it is rewritten.
        return PrinterDevice(
            id = optString("id", UUID.randomUUID().toString()),
            name = optString("name", "Impresora"),
            host = optString("host", ""),
            endpoints = endpoints,
            capabilities = PrinterCapabilities(
                formats = c.optJSONArray("formats").toStringSet(),
                media = c.optJSONArray("media").toStringSet(),
                sides = c.optJSONArray("sides").toStringSet(),
                colorModes = c.optJSONArray("colorModes").toStringSet(),
                ippVersions = c.optJSONArray("ippVersions").toStringSet(),
                makeAndModel = c.optNullableString("makeAndModel"),
                printerName = c.optNullableString("printerName"),
                lastUpdatedAt = c.optLong("lastUpdatedAt", 0L)
            ),
            tlsFingerprintSha256 = optNullableString("tlsFingerprintSha256"),
            lastSeenAt = optLong("lastSeenAt", 0L)
        )
    }

    // ───────── Migración desde prefs legacy ─────────

    private fun migrateLegacyIfNeeded() {
        // The flag makes migration run at most once per install.
        if (prefs.getBoolean(KEY_MIGRATED, false)) return
        val legacyRaw = legacyPrefs.getString("profiles", null)
        if (legacyRaw.isNullOrBlank()) {
            // When there is no legacy data, the store is marked migrated right away.
            prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
            return
        }
        // Errors are swallowed, and the flag below is set anyway, so a failed migration is not
        // retried.
        runCatching {
            val arr = JSONArray(legacyRaw)
            // agrupar por host
            val rows = mutableMapOf<String, MutableList<JSONObject>>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val host = obj.optString("host", "").trim()
                // Rows with a blank host cannot be grouped and are dropped.
                if (host.isBlank()) continue
                rows.getOrPut(host) { mutableListOf() }.add(obj)
            }
            // The group's first non-blank name wins; otherwise a placeholder name that merge later
            // treats as replaceable is used.
            val devices = rows.map { (host, group) ->
                val name = group.firstNotNullOfOrNull { it.optString("name", "").takeIf(String::isNotBlank) }
                    ?: "Impresora $host"
                // Only the "IPP" and "RAW_9100" protocols map to endpoints, with ports defaulting
                // to 631 and 9100.
                val endpoints = group.mapNotNull { row ->
                    when (row.optString("protocol")) {
                        "IPP" -> PrinterEndpoint(PrinterEndpointKind.IPP, host, row.optInt("port", 631), "/ipp/print")
                        "RAW_9100" -> PrinterEndpoint(PrinterEndpointKind.RAW_9100, host, row.optInt("port", 9100), "/")
                        else -> null
                    }
                }.ifEmpty {
                    // A host whose rows carry no recognised protocol still gets a default IPP
                    // endpoint.
                    listOf(PrinterEndpoint(PrinterEndpointKind.IPP, host, 631, "/ipp/print"))
                }
                PrinterDevice(
                    id = "legacy-${host.replace('.', '-')}",
                    name = name,
                    host = host,
                    endpoints = endpoints.distinctBy { Triple(it.kind, it.port, it.path) }
                )
            }
            if (devices.isNotEmpty()) {
                // This overwrites any devices already stored under the new key.
                persist(devices)
                // Activar el device cuyo host corresponde al id activo legacy
                val legacyActive = legacyPrefs.getString("active_id", null)
                val linkedHost = rowsHostForLegacyId(arr, legacyActive)
                // Falls back to the first device when the legacy active id is missing or points to
                // a dropped row.
                val newActive = devices.firstOrNull { it.host == linkedHost } ?: devices.first()
                setActive(newActive.id)
            }
        }
        prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
    }

    /** Host de la fila legacy con ese id, o null si no existe o está vacío. */
    private fun rowsHostForLegacyId(arr: JSONArray, id: String?): String? {
        if (id.isNullOrBlank()) return null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optString("id") == id) {
                return o.optString("host").takeIf { it.isNotBlank() }
            }
        }
        return null
    }

    // ───────── utilidades ─────────

    private fun JSONArray?.toStringSet(): Set<String> {
        if (this == null) return emptySet()
        // Blank entries are dropped and duplicates collapse into the set.
        return List(length()) { i -> optString(i) }.filter { it.isNotBlank() }.toSet()
    }

    /**
     * A missing key, a JSON null and a blank string all become null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf(String::isNotBlank)
}
