/*
 * LauncherConfig is an immutable bundle of theme colours, icon slots, label overrides and icon
 * images that converts to and from JSON. toJson writes every section under one version number.
 * fromJson rebuilds each section on its own: a section that is absent, or is not the expected JSON
 * type, is taken whole from base. Inside a section, bad entries are skipped, clamped or capped
 * instead of failing the decode. parse adds the step from text and maps malformed JSON to null.
 */
package dev.win95.launcher

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Config schema + strict validation.
 *
 * v1 is DATA-ONLY: a config can retheme the desktop, place icons (or mark
 * them off-screen), rename them and replace their artwork — never anything
 * else, and the decoder enforces that by reading only known fields and
 * ignoring everything unknown.
 */
data class LauncherConfig(
    /** System accent colours. */
    val theme: Theme = Theme(),
    val desktop: List<DesktopSlot> = emptyList(),
    val labels: Map<String, String> = emptyMap(),
    val icons: Map<String, String> = emptyMap(), // iconId -> encoded icon image
) {
    /**
     * Writes the same key names that fromJson reads. The "v" field is written here but is not read
     * back by fromJson.
     */
    fun toJson(): JSONObject {
        val t = JSONObject()
            .put("wallpaper", theme.wallpaper.toHex())
            .put("titleStart", theme.titleStart.toHex())
            .put("titleEnd", theme.titleEnd.toHex())
            .put("label", theme.label.toHex())
            .put("highlight", theme.highlight.toHex())
        val slots = JSONArray()
        desktop.forEach { s ->
            slots.put(JSONObject().put("id", s.id).put("col", s.col).put("row", s.row))
        }
        val labelsObj = JSONObject().apply {
            labels.forEach { (id, text) -> put(id, text) }
        }
        val iconsObj = JSONObject().apply {
            icons.forEach { (id, uri) -> put(id, uri) }
        }
        return JSONObject()
            .put("v", VERSION)
            .put("theme", t)
            .put("desktop", slots)
            .put("labels", labelsObj)
            .put("icons", iconsObj)
    }

    companion object {
        const val VERSION = 1
        private const val MAX_SLOTS = 300
        private const val MAX_ID = 300
        private const val MAX_LABEL = 60
        /**
         * The cap counts accepted entries only, so skipped keys do not use up the 300.
         */
        private const val MAX_ENTRIES = 300 // labels/icons object key caps
        private const val MAX_ICON_B64 = 120_000 // encoded icon length cap

        /**
         * Validate untrusted JSON into a config, falling back to [base] for
         * anything missing or invalid.
         * Tolerant of grossly wrong shapes (string instead of array, etc.).
         */
        fun fromJson(o: JSONObject, base: LauncherConfig = LauncherConfig()): LauncherConfig {
            val t = o.optJSONObject("theme")
            // A missing theme object keeps the whole base theme. A present one falls back colour
            // by colour wherever parseHex returns null, including for absent keys.
            val theme = if (t == null) base.theme else Theme(
                wallpaper = parseHex(t.optString("wallpaper")) ?: base.theme.wallpaper,
                titleStart = parseHex(t.optString("titleStart")) ?: base.theme.titleStart,
                titleEnd = parseHex(t.optString("titleEnd")) ?: base.theme.titleEnd,
                label = parseHex(t.optString("label")) ?: base.theme.label,
                highlight = parseHex(t.optString("highlight")) ?: base.theme.highlight,
            )

            val a = o.optJSONArray("desktop")
            // An empty array still replaces base.desktop with an empty list. Only a missing or
            // non-array value keeps base.
            val desktop: List<DesktopSlot> = if (a != null) {
                val seen = HashSet<String>()
                val out = ArrayList<DesktopSlot>()
                // At most the first 300 elements are examined, so skipped elements still count
                // against the cap.
                for (i in 0 until minOf(a.length(), MAX_SLOTS)) {
                    val s = a.optJSONObject(i) ?: continue
                    val id = s.optString("id")
                    // When an id is repeated, the first occurrence wins and later ones are
                    // dropped.
                    if (id.isEmpty() || id.length > MAX_ID || !seen.add(id)) continue
                    // A missing or non-numeric col or row becomes -1, which DesktopGrid.carry
                    // treats as offscreen. Out-of-range values are clamped, so col 250 becomes 99.
                    out += DesktopSlot(
                        id,
                        s.optInt("col", -1).coerceIn(-1, 99),
                        s.optInt("row", -1).coerceIn(-1, 99),
                    )
                }
                out
            } else base.desktop

            val lo = o.optJSONObject("labels")
            val labels: Map<String, String> = if (lo != null) {
                val m = LinkedHashMap<String, String>()
                val keys = lo.keys()
                while (keys.hasNext() && m.size < MAX_ENTRIES) {
                    val id = keys.next()
                    // Labels are trimmed, and whitespace-only labels are dropped. "  Mail  " is
                    // stored as "Mail", and longer text is cut to 60 characters.
                    val text = lo.optString(id).trim()
                    if (id.length > MAX_ID || text.isEmpty()) continue
                    m[id] = text.take(MAX_LABEL)
                }
                m
            } else base.labels

            val io = o.optJSONObject("icons")
            val icons: Map<String, String> = if (io != null) {
                val m = LinkedHashMap<String, String>()
                val keys = io.keys()
                while (keys.hasNext() && m.size < MAX_ENTRIES) {
                    val id = keys.next()
                    val uri = io.optString(id)
                    if (id.length > MAX_ID) continue
                    // Oversized icons are dropped whole rather than truncated, unlike labels.
                    if (uri.isEmpty() || uri.length > MAX_ICON_B64) continue
                    m[id] = uri
                }
                m
            } else base.icons

            return LauncherConfig(theme, desktop, labels, icons)
        }

        /** Parse a raw config.json string; null = bad JSON. */
        fun parse(text: String, base: LauncherConfig = LauncherConfig()): LauncherConfig? = try {
            // Malformed text throws JSONException from the JSONObject constructor, which becomes
            // null here. fromJson itself reads only through opt* accessors.
            fromJson(JSONObject(text), base)
        } catch (e: JSONException) {
            null
        }
    }
}
