/*
 * Opens the launcher's windows through the Start menu and the taskbar and checks what each does:
 * Run, Find, Shut Down, Setup, Help, About, the clock's date window, window drag, minimize, raise
 * and close, and the file Rename and Delete dialogs. Before each test a new activity and view
 * model are started and the activity starts recorded so far are drained, so launched() reports
 * only the test's own taps. The helpers bind UiDriver to this activity, and window state is read
 * from vm.windows, whose last entry is the top window.
 */
package dev.win95.launcher

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import dev.win95.launcher.UiDriver.textOf
import dev.win95.launcher.ui.HELP_TEXT
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The windows from the program's start: opened from their menus, used, moved, minimized, closed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WindowsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in start() before every test.
     */
    private lateinit var a: MainActivity
    private lateinit var vm: LauncherViewModel

    @Before
    fun start() {
        Host.start().let { (activity, model) -> a = activity; vm = model }
        drain()
    }

    /**
     * Each call removes one recorded start; the loop ends when none are left.
     */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }
    private fun launched() = shadowOf(app).nextStartedActivity?.component?.packageName
    private fun click(text: String) = UiDriver.click(a, text)
    private fun has(text: String) = UiDriver.has(a, text)
    /**
     * Taps Start, then each menu entry of the path in order.
     */
    private fun open(vararg path: String) { click("Start"); path.forEach { click(it) } }
    private fun kinds() = vm.windows.map { it.kind }
    /**
     * Runs the first MenuItem with this label straight from the file menu, without a tap; entries
     * of other types are skipped.
     */
    private fun fileMenu(f: File, label: String) =
        vm.files.fileMenu(f).filterIsInstance<MenuItem>().first { it.label == label }.action()

    @Test
    fun runLaunchesAppsAndNamesUnknownCommands() {
        open("Run...")
        assertTrue(has("Open:"))
        // An unknown name opens a message on top, while Run stays just below it.
        UiDriver.typeInto(a, "nosuch")
        click("OK")
        assertTrue(UiDriver.texts(a).any { it.startsWith("Cannot find the file 'nosuch'") })
        assertEquals(WinKind.Run, kinds()[kinds().size - 2])
        // The first OK closes the message and leaves Run open for the next command.
        click("OK")
        UiDriver.typeInto(a, "calc")
        click("OK")
        // "calc" launches the calculator package and closes the Run window.
        assertEquals("com.google.android.calculator", launched())
        assertFalse(WinKind.Run in kinds())
    }

    @Test
    fun findMatchesPartOfANameAndATapLaunches() {
        open("Find")
        // Upper-case "ULAT" still finds "Calculator", so the match ignores case and needs only
        // part of the name.
        UiDriver.typeInto(a, "ULAT")
        assertTrue(has("Calculator"))
        assertFalse(has("Notepad"))
        assertTrue(has("1 file(s) found"))
        click("Calculator")
        assertEquals("com.google.android.calculator", launched())
    }

    @Test
    fun shutDownNoThenShutDownRestartAndDos() {
        open("Shut Down...")
        click("No")
        assertFalse(WinKind.ShutDown in kinds())
        open("Shut Down...")
        click("Yes")
        // Yes with the default choice switches to the safe-to-turn-off screen and closes every
        // window.
        assertEquals(ScreenMode.SafeToTurnOff, vm.screen)
        assertTrue(vm.windows.isEmpty())
        vm.wake()
        open("Shut Down...")
        // Choosing an option first changes what Yes does: a restart shows Booting, the MS-DOS
        // option shows Dos.
        click("Restart the computer?")
        click("Yes")
        assertEquals(ScreenMode.Booting, vm.screen)
        vm.wake()
        open("Shut Down...")
        click("Restart the computer in MS-DOS mode?")
        click("Yes")
        assertEquals(ScreenMode.Dos, vm.screen)
    }

    @Test
    fun setupHelpAboutAndDateTime() {
        // The host makes this the default home; Setup is what checkDefaultHome offers otherwise.
        vm.openWindow(WinKind.SetHome)
        // Set as Home closes the Setup window.
        click("Set as Home")
        assertTrue(vm.windows.isEmpty())
        open("Help")
        assertTrue(has(HELP_TEXT))
        assertEquals("Windows Help", vm.windows.single().kind.title)
        click("OK")
        open("Settings", "About Windows...")
        assertTrue(UiDriver.texts(a).any { it.startsWith("Win95 Launcher\nVersion") })
        click("OK")
        assertTrue(vm.windows.isEmpty())
        // The clock is found by its text, for example "9:41 PM"; the last matching node is used.
        val clock = UiDriver.nodes(a).last { textOf(it)?.matches(Regex("\\d{1,2}:\\d{2}.*")) == true }
        UiDriver.click(a, clock)
        assertEquals(listOf<WinKind>(WinKind.DateTime), kinds())
        // The window shows today's full date in the default locale.
        assertTrue(has(DateFormat.getDateInstance(DateFormat.FULL).format(Date())))
        click("OK")
        assertTrue(vm.windows.isEmpty())
    }

    @Test
    fun dragMinimizeRestoreRaiseBackAndClose() {
        vm.openWindow(WinKind.SetHome)
        open("Run...")
        // Kept so the Run window can be found again after it is minimized and restored.
        val run = vm.windows.last().id
        // Drag the title bar (the first "Run": the last one is the taskbar button).
        val title = UiDriver.nodes(a).first { textOf(it) == "Run" }
        // A drag 300 px down from the title bar's centre.
        UiDriver.touch(a, title.boundsInWindow.center, by = Offset(0f, 300f))
        assertTrue(vm.windows.last().offset.y > 50f)
        // Minimize: the text-less title button left of the close button.
        val x = UiDriver.node(a, "✕").boundsInWindow
        // Clickable nodes without text whose right edge is at or left of the close button's left
        // edge (1 px leeway) and whose centre lies within 2 px of its height. The rightmost of
        // these is the minimize button.
        val min = UiDriver.nodes(a).filter {
            it.config.contains(SemanticsActions.OnClick) && textOf(it) == null &&
                it.boundsInWindow.right <= x.left + 1 && abs(it.boundsInWindow.center.y - x.center.y) < 2
        }.maxBy { it.boundsInWindow.right }
        UiDriver.click(a, min)
        assertTrue(vm.windows.last { it.id == run }.minimized)
        assertFalse(has("Open:"))
        // The taskbar button restores the window and gives it focus.
        click("Run")
        assertTrue(has("Open:"))
        assertEquals(run, vm.focusedId)
        // A press on the Setup window, above the moved Run window, raises it.
        UiDriver.click(a, UiDriver.nodes(a).first { textOf(it) == WinKind.SetHome.title })
        assertEquals(WinKind.SetHome, vm.windows.last().kind)
        // Back closes the innermost window only.
        open("Find")
        // A system back press, idled so the dispatcher's work runs before the check.
        a.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(WinKind.Run, WinKind.SetHome), kinds())
        // node() takes the last drawn ✕, the top window's (Setup), so only Run stays.
        click("✕")
        assertEquals(listOf<WinKind>(WinKind.Run), kinds())
    }

    @Test
    fun renameShowsItsErrorAndDeleteRecycles() {
        // A real file in the launcher's storage root, so the rename and the recycle can be checked
        // on disk.
        val f = File(vm.files.storageRoot, "a.txt").apply { writeText("hi") }
        fileMenu(f, "Rename")
        ShadowLooper.idleMainLooper()
        // An empty name keeps the dialog open with its error.
        UiDriver.typeInto(a, "")
        click("OK")
        assertTrue(has("You must type a file name."))
        UiDriver.typeInto(a, "b.txt")
        click("OK")
        val b = File(vm.files.storageRoot, "b.txt")
        assertTrue(b.exists())
        assertFalse(vm.windows.any { it.kind is WinKind.Rename })
        fileMenu(b, "Delete")
        ShadowLooper.idleMainLooper()
        assertTrue(has("Are you sure you want to send 'b.txt' to the Recycle Bin?"))
        click("Yes")
        assertFalse(b.exists())
        // The deleted file is listed in the recycle bin under its name.
        assertEquals("b.txt", vm.files.recycleBin.items().single().name)
        assertFalse(vm.windows.any { it.kind is WinKind.Delete })
    }
}
