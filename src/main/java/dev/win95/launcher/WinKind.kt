/*
 * Enumerates every window the launcher can open as a closed set, so a when over WinKind can be
 * exhaustive; objects stand for windows without arguments, and data classes carry the path or
 * message they act on.
 */
package dev.win95.launcher

/** The kinds of window, each carrying its title. */
sealed class WinKind(val title: String) {
    data object Run : WinKind("Run")
    data object Explorer : WinKind("Exploring")
    data object MyComputer : WinKind("My Computer")
    data object RecycleBin : WinKind("Recycle Bin")
    data object Find : WinKind("Find: Programs")
    data object Network : WinKind("Network")
    data object SetHome : WinKind("Win95 Launcher Setup")
    data object Update : WinKind("Windows Update")
    data object Display : WinKind("Display Properties")
    data object DateTime : WinKind("Date/Time Properties")
    data object LockScreen : WinKind("Lock Screen Properties")
    data object Icons : WinKind("Icons")
    data object ShutDown : WinKind("Shut Down Windows")
    /**
     * Equality includes the path, so two deletes of different files are distinct kinds.
     */
    data class Delete(val path: String) : WinKind("Confirm File Delete")
    data class Rename(val path: String) : WinKind("Rename")
    /**
     * The title is the caller's caption rather than a fixed string.
     */
    data class Message(val caption: String, val text: String, val icon: MsgIcon) : WinKind(caption)
}
