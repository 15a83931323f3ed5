/*
 * Checks the rules under the desktop and the config kept in the "win95" shared preferences. These
 * are DesktopGrid's free-cell search and its carrying of layouts between grid sizes,
 * LauncherConfig's parsing of each section against a fallback, the move from older preference
 * keys, and the report of a crash on the next start. Tests that need the view model write
 * preferences first and then call Host.start, so the launcher reads them as it starts. Tests that
 * restart build a second MainActivity and take its view model from ViewModelProvider.
 */
package dev.win95.launcher

import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rules the desktop rests on: grid fitting and carrying, the config schema, legacy keys, crashes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RulesTest {
    /**
     * A getter, so each use fetches the preferences from the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("win95", 0)

    @Test
    fun gridFindsFreeCellsAndCarriesLayouts() {
        // Cells (0, 0) and (0, 1) are taken.
        val taken = setOf(DesktopGrid.cellKey(0, 0), DesktopGrid.cellKey(0, 1))
        // With 2 columns and 3 rows the search runs down column 0 first: rows 0 and 1 are taken,
        // so it returns (0, 2), not (1, 0).
        assertEquals(0 to 2, DesktopGrid.firstFree(2, 3, taken))
        // A 1 × 2 grid whose both cells are taken has no free cell.
        assertNull(DesktopGrid.firstFree(1, 2, taken))
        // From anchor (0, 0) in a 2 × 2 grid, (1, 0) is the nearest free cell.
        assertEquals(1 to 0, DesktopGrid.nearestFree(0, 0, 2, 2, taken))
        assertEquals(0 to 0, DesktopGrid.nearestFree(0, 0, 1, 2, taken)) // full: the anchor
        val slots = listOf(DesktopSlot("a", 2, 1), DesktopSlot("b", 0, 7), DesktopSlot("c", -1, -1), DesktopSlot("d", 1, 1))
        // Carries the layout from 5 × 10 to 9 × 6. a: column 2 of 5 becomes 4 of 9, and row 1 lies
        // in the top half and stays. b: row 7 of 10 is 3 from the bottom edge, so in 6 rows it
        // becomes row 3. d's saved cell (8, 0) overrides both rules.
        val moved = DesktopGrid.carry(slots, 5, 10, 9, 6, mapOf("d" to (8 to 0)))
        // Columns scale, the bottom half keeps its distance from the bottom, off-grid stays off,
        // and a saved cell wins.
        assertEquals(listOf(DesktopSlot("a", 4, 1), DesktopSlot("b", 0, 3), DesktopSlot("c", -1, -1), DesktopSlot("d", 8, 0)), moved)
    }

    @Test
    fun fitToGridResolvesClashesAndRestoresAGridSize() {
        // Stored before start: a config that puts the Recycle Bin and My Documents both on (0, 0),
        // and My Computer on (3, 5).
        prefs.edit().putBoolean("seeded", true).putString("config", JSONObject().put("desktop",
            org.json.JSONArray().put(JSONObject().put("id", SYS_BIN).put("col", 0).put("row", 0))
                .put(JSONObject().put("id", SYS_DOCS).put("col", 0).put("row", 0))
                .put(JSONObject().put("id", SYS_COMPUTER).put("col", 3).put("row", 5))).toString()).apply()
        val (_, vm) = Host.start()
        fun at(id: String) = vm.desktop.single { it.id == id }.let { it.col to it.row }
        // Of two icons on one cell the first keeps it and the second gets a free one.
        assertEquals(0 to 0, at(SYS_BIN))
        assertTrue(at(SYS_DOCS) != at(SYS_BIN))
        // Copied with toList, so later layout changes cannot alter the snapshot.
        val before = vm.desktop.toList()
        // Two cells cannot hold three icons, so one is left at (-1, -1).
        vm.fitToGrid(1, 2, fromScreen = true)
        assertEquals(-1 to -1, vm.desktop.first { it.col < 0 }.let { it.col to it.row }) // no room left
        vm.fitToGrid(4, 8, fromScreen = true)
        assertEquals(before, vm.desktop.toList()) // the layout of this grid size comes back
    }

    @Test
    fun configSchemaValidatesEachSection() {
        // The fallback config: any section or value that fails validation is taken from here.
        val base = LauncherConfig(Theme(label = 0xFF112233.toInt()), listOf(DesktopSlot("x", 1, 1)), mapOf("x" to "X"))
        val c = LauncherConfig.fromJson(JSONObject("""{"theme":{"wallpaper":"#000080","label":"red"},
            "desktop":[{"id":"a","col":500,"row":"?"},{"id":"a","col":1,"row":1},{"id":""},"junk"],
            "labels":{"a":"  Hi  ","b":"   ","c":"${"x".repeat(80)}"},"icons":{"a":"","b":"QUJD"}}"""), base)
        // A "#RRGGBB" string is read as an opaque ARGB colour.
        assertEquals(0xFF000080.toInt(), c.theme.wallpaper)
        // "red" is not accepted, so the fallback's label colour stays.
        assertEquals(0xFF112233.toInt(), c.theme.label)
        // Column 500 is clamped to 99 and the non-numeric row becomes -1. The second "a", the
        // empty id and the non-object "junk" are all dropped, leaving one slot.
        assertEquals(listOf(DesktopSlot("a", 99, -1)), c.desktop)
        // Labels are trimmed, blank ones dropped, and the 80-character one cut to 60.
        assertEquals(mapOf("a" to "Hi", "c" to "x".repeat(60)), c.labels)
        // An empty icon string is dropped; non-empty Base64 text is kept as it is.
        assertEquals(mapOf("b" to "QUJD"), c.icons)
        // A desktop section that is not an array falls back whole.
        assertEquals(base.desktop, LauncherConfig.fromJson(JSONObject("""{"desktop":"no"}"""), base).desktop)
        // Text that is not a JSON object parses to null rather than throwing.
        assertNull(LauncherConfig.parse("[1]"))
        // toJson and parse round-trip to an equal config.
        assertEquals(c, LauncherConfig.parse(c.toJson().toString()))
    }

    @Test
    fun legacyKeysMigrateAndCustomLabelsAndIconsShow() {
        // Older keys: a bare int wallpaper, and desktop lines of id, column and row split by tabs,
        // one of them broken and one with a non-numeric column.
        prefs.edit().putInt("wallpaper", 0xFF800000.toInt())
            .putString("desktop", "$SYS_BIN\t2\t3\nbroken line\n$SYS_DOCS\tx\t1").apply()
        val (a, vm) = Host.start()
        assertEquals(0xFF800000.toInt(), vm.theme.wallpaper)
        // The well-formed legacy line is kept at column 2, row 3.
        assertEquals(2 to 3, vm.desktop.single { it.id == SYS_BIN }.let { it.col to it.row })
        // A blank 4 × 4 PNG, Base64 encoded with the default flags (0), used as a custom icon.
        val png = android.util.Base64.encodeToString(java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray(), 0)
        vm.updateTheme { it }
        // Labels and icons are written straight into the stored config, so the next start must
        // read and show them.
        val remote = vm.currentConfig().copy(labels = mapOf(SYS_BIN to "Trash"), icons = mapOf(SYS_BIN to png))
        prefs.edit().putString("config", remote.toJson().toString()).apply()
        a.finish()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val again = ViewModelProvider(b)[LauncherViewModel::class.java]
        assertTrue(UiDriver.has(b, "Trash"))
        assertTrue(again.visualOf(SYS_BIN) is Visual.Img)
    }

    @Test
    fun aStartupCrashIsShownOnceAndKeepsTheBridgeAndLockScreenOff() {
        val (a, _) = Host.start()
        // Calls the installed default handler directly, as an uncaught crash would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Turns on the bridge, the overlay permission and the lock service before the restart, so
        // the test can check that the crash keeps them off.
        prefs.edit().putBoolean("bridge_enabled", true).apply()
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        dev.win95.launcher.lock.LockService.setOn(a, true)
        a.finish()
        val app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        // Clears earlier service starts, so the null check below covers only the new start.
        app.clearStartedServices()
        Host.newProcess() // the next start is a new process
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val again = ViewModelProvider(b)[LauncherViewModel::class.java]
        // The crash report is the only window after the restart.
        val shown = again.windows.single().kind as WinKind.Message
        assertTrue(shown.text.contains("closed unexpectedly") && shown.text.contains("boom"))
        assertFalse(again.bridgeEnabled)
        assertNull(app.nextStartedService)
        // The crash log was consumed when it was shown, so it appears once.
        assertNull(CrashLog.take(b))
    }
}
