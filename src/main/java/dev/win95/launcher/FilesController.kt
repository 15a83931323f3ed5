package dev.win95.launcher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * File access, the file Explorer, the Recycle Bin and the menus for files and deleted items.
 */
class FilesController(
    private val vm: LauncherViewModel,
    private val ctx: Context,
) {
    private val viewModelScope get() = vm.viewModelScope
    private val windows get() = vm.windows

    private fun closeMenus() = vm.closeMenus()
    private fun openWindow(kind: WinKind) = vm.openWindow(kind)
    private fun message(caption: String, text: String, icon: MsgIcon = MsgIcon.Info) =
        vm.message(caption, text, icon)
    private fun start(intent: Intent, name: String): Boolean = vm.start(intent, name)


    // --- File Access ----------------------------------------------------------------------------

    var fileAccess by mutableStateOf(false)
        private set
    /** The root of shared storage, shown as C:\. */
    val storageRoot: File get() = Environment.getExternalStorageDirectory()

    /**
     * On API 30 and later this needs all-files access; earlier versions use the write-storage
     * permission.
     */
    fun hasFileAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /** Re-check file access, refresh the bin, and reload any open Explorer if access is granted. */
    fun refreshFileAccess() {
        fileAccess = hasFileAccess()
        refreshRecycleBin()
        // The listing reloads only while an Explorer window is open, starting at the root if no
        // folder was browsed yet.
        if (fileAccess && windows.any { it.kind is WinKind.Explorer }) browse(explorerDir ?: storageRoot)
    }

    /** Open the Explorer window, and list its folder if file access is granted. */
    fun openExplorer() {
        closeMenus()
        refreshFileAccess()
        openWindow(WinKind.Explorer)
        if (fileAccess) browse(explorerDir ?: storageRoot)
    }

    /** Send the user to the system settings page where file access is granted. */
    fun requestFileAccess() {
        val uri = "package:${ctx.packageName}".toUri()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            start(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), "Explorer")
        } else {
            start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), "Explorer")
        }
    }


    // --- The file Explorer ----------------------------------------------------------------------

    var explorerDir by mutableStateOf<File?>(null)
        private set
    var explorerEntries by mutableStateOf<List<File>>(emptyList())
        private set
    private var listing: Job? = null

    fun browse(dir: File) {
        // The new folder is set at once, so the path updates while the old entries stay until the
        // listing finishes. A listing still under way is cancelled, so an older folder can't land
        // last.
        explorerDir = dir
        listing?.cancel()
        listing = viewModelScope.launch {
            explorerEntries = withContext(Dispatchers.IO) {
                // listFiles returns null for a folder that can't be read, which shows as empty.
                // Dot-files are left out.
                dir.listFiles()?.toList().orEmpty()
                    .filterNot { it.name.startsWith(".") }
                    // Folders first, then files; each group alphabetical.
                    .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            }
        }
    }

    fun explorerUp() {
        val dir = explorerDir ?: return
        // Going up stops at the storage root, so C:\ is the top; a null parent also ends it.
        if (dir.absolutePath != storageRoot.absolutePath) browse(dir.parentFile ?: return)
    }

    /** Where `dir` sits, DOS-style, with the storage root as C:\. */
    fun dosPath(dir: File?): String {
        // Example: with root /storage/emulated/0, /storage/emulated/0/Download/Pics gives
        // "C:\Download\Pics"; a null dir or the root itself gives "C:\".
        val rel = dir?.absolutePath?.removePrefix(storageRoot.absolutePath)?.trim('/').orEmpty()
        return "C:\\" + rel.replace('/', '\\')
    }

    /**
     * The authority must match the FileProvider declared for this package with the ".files"
     * suffix.
     */
    private fun fileUri(f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)

    private fun mimeOf(f: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "*/*"

    /** "Open" on a file: let Android pick something to open it with. */
    fun openFile(f: File) {
        // The read grant lets the chosen app open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(fileUri(f), mimeOf(f))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(Intent.createChooser(intent, "Open With"), f.name)
    }

    /** "Send To...": hand the file to the system share sheet. */
    fun shareFile(f: File) {
        val intent = Intent(Intent.ACTION_SEND).setType(mimeOf(f))
            .putExtra(Intent.EXTRA_STREAM, fileUri(f))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(Intent.createChooser(intent, "Send To"), f.name)
    }

    /** Rename [f] in place.  Returns an error message, or null on success. */
    fun renameFile(f: File, newName: String): String? {
        val name = newName.trim()
        if (name.isEmpty()) return "You must type a file name."
        if (name.any { it in "/\\:*?\"<>|" }) return "A file name cannot contain any of these characters:\n/ \\ : * ? \" < > |"
        // Checked after validation, so keeping the same name is a no-op success with no disk
        // access.
        if (name == f.name) return null
        val dest = File(f.parentFile, name)
        // An existing entry is reported here rather than left to renameTo.
        if (dest.exists()) return "Cannot rename ${f.name}: a file with the name you specified already exists."
        if (!f.renameTo(dest)) return "Cannot rename ${f.name}: access is denied."
        explorerDir?.let { browse(it) }
        return null
    }

    /** Delete [f].  Returns an error message, or null on success. */
    fun deleteFile(f: File): String? {
        // Plain delete fails on a non-empty folder, so folders go recursively. The listing is
        // reloaded even on failure, since a recursive delete may remove part of the tree.
        val ok = if (f.isDirectory) f.deleteRecursively() else f.delete()
        explorerDir?.let { browse(it) }
        return if (ok) null else "Cannot delete ${f.name}: access is denied, or it is in use."
    }


    // --- The Recycle Bin ------------------------------------------------------------------------

    val recycleBin: RecycleBin get() = RecycleBin(storageRoot)

    /** The bin's current contents. */
    var binItems by mutableStateOf<List<RecycleBin.Item>>(emptyList())
        private set
    private var binListing: Job? = null

    fun refreshRecycleBin() {
        // Only the newest refresh may land: one still under way is cancelled.
        binListing?.cancel()
        // Without file access the bin shows empty and no disk read is attempted.
        if (!hasFileAccess()) { binItems = emptyList(); return }
        binListing = viewModelScope.launch { binItems = withContext(Dispatchers.IO) { recycleBin.items() } }
    }

    /** Send [f] to the bin.  Returns an error message, or null on success. */
    fun recycleFile(f: File): String? {
        // Only IOException becomes a message; anything else propagates to the caller.
        val err = try { recycleBin.recycle(f); null } catch (e: IOException) {
            e.message ?: "${f.name} can't be moved to the Recycle Bin."
        }
        explorerDir?.let { browse(it) }
        refreshRecycleBin()
        return err
    }

    fun openRecycleBin() {
        closeMenus()
        refreshRecycleBin()
        openWindow(WinKind.RecycleBin)
    }

    fun restoreFromBin(item: RecycleBin.Item) = binAction { recycleBin.restore(item.id) }

    fun purgeFromBin(item: RecycleBin.Item) = binAction { recycleBin.purge(item.id) }

    fun emptyRecycleBin() = binAction { recycleBin.empty() }

    private fun binAction(block: () -> Unit) {
        closeMenus()
        viewModelScope.launch {
            val err = withContext(Dispatchers.IO) {
                // The block runs on the IO dispatcher. Only IOException is turned into a message.
                try { block(); null } catch (e: IOException) { e.message ?: "Something went wrong." }
            }
            // Both views reload, since restoring puts a file back where the Explorer may be
            // showing it.
            refreshRecycleBin()
            explorerDir?.let { browse(it) }
            if (err != null) message("Recycle Bin", err, MsgIcon.Error)
        }
    }

    /** A deleted file's own menu: restore it, or get rid of it for good. */
    fun binItemMenu(item: RecycleBin.Item): List<MenuEntry> = listOf(
        MenuItem("Restore", bold = true) { restoreFromBin(item) },
        MenuSeparator,
        MenuItem("Delete") { purgeFromBin(item) },
        MenuSeparator,
        MenuItem("Properties") {
            val whence = DateFormat.getDateTimeInstance().format(Date(item.deletedAt))
            // The stored path is relative to the storage root; the folder it came from is shown.
            val orig = dosPath(File(storageRoot, item.from).parentFile)
            message(item.name, "Original location:  $orig\nDeleted:  $whence\nSize:  ${asBytes(item.size)}")
        },
    )


    // --- A file's menu --------------------------------------------------------------------------

    fun fileMenu(f: File): List<MenuEntry> = buildList {
        add(MenuItem("Open", bold = true) { closeMenus(); if (f.isDirectory) browse(f) else openFile(f) })
        add(MenuItem("Send To...") { closeMenus(); shareFile(f) })
        add(MenuSeparator)
        // This only opens a confirmation window keyed by absolute path; nothing is deleted yet.
        add(MenuItem("Delete") { closeMenus(); openWindow(WinKind.Delete(f.absolutePath)) })
        add(MenuItem("Rename") { closeMenus(); openWindow(WinKind.Rename(f.absolutePath)) })
        add(MenuSeparator)
        add(MenuItem("Properties") {
            // Example: "report.pdf" shows "PDF File"; a name with no extension shows "No File".
            val type = if (f.isDirectory) "File Folder" else "${f.extension.uppercase().ifEmpty { "No" }} File"
            val size = if (f.isDirectory) "" else "Size:  ${asBytes(f.length())}\n"
            val whence = DateFormat.getDateTimeInstance().format(Date(f.lastModified()))
            message(f.name, "Type:  $type\nLocation:  ${dosPath(f.parentFile)}\n${size}Modified:  $whence")
        })
    }
}
