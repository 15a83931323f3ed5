/*
 * Drives MainActivity under Robolectric on one fixed phone screen and checks the desktop, taskbar,
 * Start menu and the Display and Icons windows. Each test gets an activity and its
 * LauncherViewModel from Host.start. It acts through UiDriver touches on text found in the Compose
 * semantics tree, then asserts on the view model's desktop slots, windows and settings rather than
 * on pixels. The last test builds a second activity and reads its fresh view model to show that
 * settings were stored.
 */
package dev.win95.launcher

import android.content.pm.LauncherApps
import androidx.compose.ui.geometry.Offset
import dev.win95.launcher.UiDriver.click
import dev.win95.launcher.UiDriver.has
import dev.win95.launcher.UiDriver.longPress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.lifecycle.ViewModelProvider

/** The desktop, taskbar, Start menu and the Display and Icons settings, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LauncherTest {
    /**
     * Takes the next recorded activity start off the application shadow's list, so each call sees
     * one launch; null when nothing was started.
     */
    private fun startedPackage() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.packageName
    /**
     * single throws when the label is missing or shown by two slots, so a lookup doubles as an
     * assertion.
     */
    private fun slot(vm: LauncherViewModel, label: String) = vm.desktop.single { vm.labelOf(it.id) == label }

    @Test
    fun startShowsSystemIconsSeededShortcutsTaskbarAndReloadsApps() {
        val (a, vm) = Host.start()
        // "Start" here is the taskbar button's text; has() searches every text and content
        // description on screen.
        for (t in listOf("My Computer", "My Documents", "Network Neighborhood", "Recycle Bin",
                "Phone", "Messages", "Firefox", "Camera", "Start")) assertTrue(t, has(a, t))
        // The default apps' shortcuts sit together on the bottom row, below the system icons.
        val rows = listOf("Phone", "Messages", "Firefox", "Camera").map { slot(vm, it).row }.toSet()
        assertEquals(1, rows.size)
        // A larger row number than the Recycle Bin's is what "below the system icons" means here.
        assertTrue(rows.single() > slot(vm, "Recycle Bin").row)
        // Calculator is not a seeded shortcut, so its label must appear nowhere on the desktop.
        assertFalse(has(a, "Calculator"))
        // Known packages get Windows 95 art, others their own icon; the Pixelated style drops the art.
        assertTrue(vm.appVisual(vm.apps.first { it.label == "Firefox" }) is Visual.Art)
        assertTrue(vm.appVisual(vm.apps.first { it.label == "Notepad" }) is Visual.Img)
        // Installs the package in the shadow package manager, then fires LauncherApps'
        // package-added callback; settle is given the condition that the reloaded list contains
        // Paint.
        Host.install("com.example.paint", "Paint")
        shadowOf(a.getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.paint")
        Host.settle { vm.apps.any { it.label == "Paint" } }
    }

    @Test
    fun desktopIconsOpenMoveDeleteAndMenus() {
        val (a, vm) = Host.start()
        click(a, "My Computer")
        // Tapping the icon opens exactly one window, and onBack closes it again.
        assertEquals(WinKind.MyComputer, vm.windows.single().kind)
        vm.onBack()
        assertTrue(vm.windows.isEmpty())
        // Dragged onto My Computer's cell, Messages lands in the nearest free cell.
        val from = UiDriver.node(a, "Messages").boundsInWindow.center
        val to = UiDriver.node(a, "My Computer").boundsInWindow.center
        longPress(a, "Messages", to.x - from.x, to.y - from.y)
        // My Computer keeps (0, 0); the expected nearest free cell is column 1, row 0.
        assertEquals(1 to 0, slot(vm, "Messages").let { it.col to it.row })
        // An app shortcut dropped on the Recycle Bin is removed; a system icon is only moved.
        val bin = UiDriver.node(a, "Recycle Bin").boundsInWindow.center
        val phone = UiDriver.node(a, "Phone").boundsInWindow.center
        longPress(a, "Phone", bin.x - phone.x, bin.y - phone.y)
        assertFalse(vm.desktop.any { vm.labelOf(it.id) == "Phone" })
        // Called directly with the bin's own cell, since a drag of this icon would need its screen
        // position.
        vm.dropIcon(SYS_DOCS, slot(vm, "Recycle Bin").col, slot(vm, "Recycle Bin").row)
        assertTrue(vm.desktop.any { it.id == SYS_DOCS })
        // Hold and release: the icon's menu.
        longPress(a, "Camera")
        for (t in listOf("Open", "Delete", "Uninstall...", "Properties")) assertTrue(t, has(a, t))
        click(a, "Delete")
        assertFalse(vm.desktop.any { vm.labelOf(it.id) == "Camera" })
        // Holding the desktop itself: Line Up Icons packs the icons column by column.
        val empty = UiDriver.node(a, "Recycle Bin").boundsInWindow.center + Offset(400f, 0f)
        // A point 400 px right of the Recycle Bin, held 800 ms, to hit bare desktop.
        UiDriver.touch(a, empty, 800)
        assertTrue(has(a, "Refresh"))
        click(a, "Line Up Icons")
        // Icon i is expected at column i / 8, row i % 8; for example the tenth icon (i = 9) goes
        // to (1, 1). The take is a no-op, as the list already has desktop.size entries.
        assertEquals(List(vm.desktop.size) { it / 8 to it % 8 }.take(vm.desktop.size),
            vm.desktop.map { it.col to it.row })
    }

    @Test
    fun startMenuLaunchesProgramsMakesShortcutsAndOpensSettings() {
        val (a, vm) = Host.start()
        click(a, "Start"); click(a, "Programs")
        assertTrue(has(a, "Windows Explorer") && has(a, "MS-DOS Prompt"))
        // Tapping a program in the Programs submenu launches its package, read back through the
        // shadow's started-activity list.
        click(a, "Notepad")
        assertEquals("com.example.notepad", startedPackage())
        click(a, "Start"); click(a, "Programs")
        // A hold on a Programs entry opens that item's menu, which offers Create Shortcut.
        longPress(a, "Notepad")
        click(a, "Create Shortcut")
        assertTrue(vm.desktop.any { vm.labelOf(it.id) == "Notepad" })
        click(a, "Start"); click(a, "Settings")
        for (t in listOf("Control Panel", "Display...", "Icons...", "Lock Screen...", "Network...",
                "Default Home App...", "Windows Update...", "About Windows...")) assertTrue(t, has(a, t))
        click(a, "Display...")
        // The newest window is last in vm.windows.
        assertEquals(WinKind.Display, vm.windows.last().kind)
        // Narrow style folds the main column to its icons while a submenu is open.
        vm.changeProgramsMenuStyle(ProgramsMenuStyle.Narrow)
        click(a, "Start"); click(a, "Programs")
        // Narrow hides the main column's "Settings" text while Programs is open.
        assertFalse(has(a, "Settings"))
    }

    @Test
    fun displayAndIconSettingsChangeTheScreenAndSurviveARestart() {
        val (a, vm) = Host.start()
        // Opened through the view model, then settled so the window is composed before its buttons
        // are searched.
        vm.openWindow(WinKind.Display)
        Host.settle()
        // Navy with Apply sets the wallpaper to opaque ARGB 0xFF000080.
        click(a, "Navy"); click(a, "Apply")
        assertEquals(0xFF000080.toInt(), vm.theme.wallpaper)
        // Large, Left and Narrow come back after the restart, but Maroon, picked before Cancel,
        // does not.
        click(a, "Large"); click(a, "Left"); click(a, "Narrow")
        click(a, "Maroon"); click(a, "Cancel")
        vm.openWindow(WinKind.Icons)
        Host.settle()
        click(a, "Pixelated")
        val notepad = vm.apps.first { it.label == "Notepad" }
        vm.changeAppIconStyle(notepad, IconStyle.Original)
        // Finishes the activity and builds a new one; its view model must get every value below
        // from storage.
        a.finish()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val again = ViewModelProvider(b)[LauncherViewModel::class.java]
        Host.settle { again.apps.isNotEmpty() }
        assertEquals(0xFF000080.toInt(), again.theme.wallpaper)
        // The Large icon size is stored as scale 1.25.
        assertEquals(1.25f, again.iconScale)
        assertEquals(ProgramsBar.Left, again.programsBar)
        assertEquals(ProgramsMenuStyle.Narrow, again.programsMenuStyle)
        // The Pixelated choice is stored as IconStyle.Pixel, while Notepad keeps its own Original
        // override.
        assertEquals(IconStyle.Pixel, again.iconStyle)
        assertEquals(IconStyle.Original, again.styleOf(again.apps.first { it.label == "Notepad" }))
        // Set to always show, the Programs bar docks on the left with every app.
        assertFalse(has(b, "Notepad"))
        again.toggleProgramsBarAlwaysShow(true)
        assertTrue(has(b, "Notepad"))
    }
}
