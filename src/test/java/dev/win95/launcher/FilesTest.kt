/*
 * Robolectric tests that drive My Computer, My Documents and the Recycle Bin through the
 * launcher's UI after Host.start. Each test writes its files under the external storage root,
 * clicks visible text through UiDriver and checks the windows in vm.windows, the started intents
 * and the files on disk. Work runs on background dispatchers, so tests call Host.settle with a
 * condition before asserting. docs() must run before a My Documents test reads entries, because it
 * creates the files and waits for the listing.
 */
package dev.win95.launcher

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** My Computer, My Documents (Explorer) and the Recycle Bin, driven from the launcher's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FilesTest {
    private lateinit var activity: MainActivity
    private lateinit var vm: LauncherViewModel
    private val root get() = Environment.getExternalStorageDirectory()

    @Before
    fun start() {
        Host.start().let { (a, v) -> activity = a; vm = v }
        // Drains intents recorded during startup, so started() sees only what the test itself
        // launched.
        while (shadowOf(activity.application).nextStartedActivity != null) Unit
    }

    private fun click(text: String) = UiDriver.click(activity, text)
    private fun has(text: String) = UiDriver.has(activity, text)
    private fun started(): Intent = shadowOf(activity.application).nextStartedActivity
    /**
     * The last window in the list is the one drawn on top.
     */
    private fun top() = vm.windows.last().kind
    private fun message() = top() as WinKind.Message
    private fun closeTop() { vm.closeWindow(vm.windows.last().id); Host.settle() }

    /** All-files access as the system settings page sets it. */
    private fun fileAccess(mode: Int) = activity.getSystemService(AppOpsManager::class.java)
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, mode)

    /** Files under the storage root (file access is granted), then My Documents opened. */
    private fun docs(vararg paths: String) {
        // mkdirs creates folders such as Pics, and every file holds "hello", which is 5 bytes.
        paths.forEach { File(root, it).apply { parentFile!!.mkdirs(); writeText("hello") } }
        vm.openShortcut(SYS_DOCS)
        Host.settle { vm.files.explorerEntries.isNotEmpty() }
    }

    @Test
    fun myComputerDrivesAndControlPanel() {
        vm.openShortcut(SYS_COMPUTER)
        click("(C:)")
        assertEquals("Local Disk (C:)", message().caption)
        // Checks the free-space line for a comma-grouped byte count and a decimal GB figure.
        assertTrue(Regex("Free space:  [\\d,]+ bytes  [\\d.]+GB").containsMatchIn(message().text))
        closeTop()
        click("3½ Floppy (A:)")
        // The floppy drive always gives this error message.
        assertEquals(WinKind.Message("Exploring - A:\\", "A:\\ is not accessible.\n\nThe device is not ready.", MsgIcon.Error), top())
        closeTop()
        click("Control Panel")
        assertEquals(Settings.ACTION_SETTINGS, started().action)
    }

    @Test
    fun myComputerLaunchesAppsOrAddsThemWhileChoosing() {
        val notepad = vm.apps.single { it.label == "Notepad" }
        vm.openShortcut(SYS_COMPUTER)
        click("Notepad")
        assertEquals(notepad.component, started().component)
        // Before Add to Desktop, clicking launches the app and adds nothing.
        assertFalse(vm.desktop.any { it.id == notepad.id })
        click("Add to Desktop")
        click("Notepad")
        // In add mode, the click places Notepad in a cell (col >= 0) and starts no activity.
        assertTrue(vm.desktop.any { it.id == notepad.id && it.col >= 0 })
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun myDocumentsAsksForFileAccessThenLists() {
        File(root, "notes.txt").writeText("hello")
        // With access ignored, the listing stays hidden behind the Allow button.
        fileAccess(AppOpsManager.MODE_IGNORED)
        vm.openShortcut(SYS_DOCS)
        assertFalse(has("notes.txt"))
        click("Allow")
        val intent = started()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals(Uri.parse("package:dev.win95.launcher"), intent.data)
        // Granted in the settings page; back in the launcher, onResume re-checks.
        fileAccess(AppOpsManager.MODE_ALLOWED)
        vm.files.refreshFileAccess()
        Host.settle { vm.files.explorerEntries.isNotEmpty() }
        assertTrue(has("C:\\") && has("notes.txt") && !has("Allow"))
    }

    @Test
    fun myDocumentsBrowsesIntoFoldersAndUp() {
        docs("Pics/cat.png", "notes.txt")
        assertTrue(has("C:\\") && has("notes.txt"))
        click("Pics")
        assertTrue(has("Send To...") && has("Rename"))
        click("Open")
        // Waits until the listing holds only the opened folder's one file.
        Host.settle { vm.files.explorerEntries.map { it.name } == listOf("cat.png") }
        assertTrue(has("C:\\Pics") && has("cat.png") && !has("notes.txt"))
        click("Up One Level")
        Host.settle { vm.files.explorerEntries.size == 2 }
        assertTrue(has("C:\\") && has("Pics") && has("notes.txt"))
    }

    @Test
    fun fileMenuOpensSendsAndShowsProperties() {
        docs("notes.txt", "Pics/cat.png")
        click("notes.txt")
        click("Open")
        var chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Open wraps a VIEW intent with a content URI for the file in a chooser.
        assertEquals("content://dev.win95.launcher.files/storage/notes.txt", view.data.toString())
        click("notes.txt")
        click("Send To...")
        chooser = started()
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Send To shares the same URI as Open.
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        click("notes.txt")
        click("Properties")
        // "Size:  5 bytes" comes from the "hello" written by docs().
        assertTrue(message().text.startsWith("Type:  TXT File\nLocation:  C:\\\nSize:  5 bytes\n"))
        closeTop()
        click("Pics")
        click("Properties")
        // Folders show Modified where files show Size.
        assertTrue(message().text.startsWith("Type:  File Folder\nLocation:  C:\\\nModified:  "))
    }

    @Test
    fun deleteConfirmsThenMovesToRecycleBin() {
        docs("Letters/a.txt", "notes.txt")
        click("Letters")
        click("Delete")
        val folder = File(root, "Letters")
        // The confirmation window carries the folder's absolute path.
        assertEquals(WinKind.Delete(folder.absolutePath), top())
        click("Yes")
        Host.settle { vm.files.binItems.size == 1 }
        assertFalse(folder.exists())
        assertEquals("Letters", vm.files.binItems.single().name)
        assertFalse(vm.windows.any { it.kind is WinKind.Delete })
    }

    @Test
    fun renameShowsErrorsThenRenames() {
        docs("notes.txt", "todo.txt")
        click("notes.txt")
        click("Rename")
        UiDriver.typeInto(activity, "todo.txt")
        click("OK")
        // Renaming onto an existing name keeps the window open and shows the error in it.
        assertTrue(has("Cannot rename notes.txt: a file with the name you specified already exists."))
        UiDriver.typeInto(activity, "a/b")
        click("OK")
        assertTrue(UiDriver.texts(activity).any { it.startsWith("A file name cannot contain") })
        UiDriver.typeInto(activity, "plan.txt")
        click("OK")
        // The rename is already on disk once OK is clicked, before any settle.
        assertTrue(File(root, "plan.txt").exists() && !File(root, "notes.txt").exists())
        assertFalse(vm.windows.any { it.kind is WinKind.Rename })
        Host.settle { vm.files.explorerEntries.any { it.name == "plan.txt" } }
    }

    @Test
    fun recycleBinListsRestoresPurgesAndEmpties() {
        docs("a.txt", "b.txt", "Old/c.log")
        // b.txt becomes 7 bytes, so the bin totals 5 + 7 + 5 = 17 bytes.
        File(root, "b.txt").writeText("1234567")
        // recycleFile returns null on success and error text otherwise.
        listOf("a.txt", "b.txt", "Old/c.log").forEach { assertEquals(null, vm.files.recycleFile(File(root, it))) }
        vm.openShortcut(SYS_BIN)
        Host.settle { vm.files.binItems.size == 3 }
        assertTrue(has("3 object(s)  17 bytes") && has("7 bytes") && has("C:\\Old"))
        click("a.txt")
        click("Restore")
        Host.settle { File(root, "a.txt").exists() }
        click("b.txt")
        click("Delete")
        Host.settle { vm.files.binItems.map { it.name } == listOf("c.log") }
        assertFalse(File(root, "b.txt").exists())
        click("Empty Recycle Bin")
        Host.settle { vm.files.binItems.isEmpty() }
        assertTrue(has("The Recycle Bin is empty.") && !File(root, "Old/c.log").exists())
        // After emptying, only the bin's index file remains in its directory.
        assertEquals(listOf("index.json"), File(root, RecycleBin.DIR).list()!!.toList())
    }
}
