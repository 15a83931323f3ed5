package dev.win95.launcher

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Recycle Bin. Items are moved into a hidden dot-directory inside
 * the root rather than deleted, so "restore" is a rename, not an undelete.
 */
class RecycleBin(private val root: File) {

    data class Item(
        val id: String,
        val name: String,
        /** Path relative to the root. */
        val from: String,
        val deletedAt: Long,
        val isDir: Boolean,
        val size: Long,
    )

    private val dir: File get() = File(root, DIR)
    private val index: File get() = File(dir, INDEX)

    fun contains(f: File): Boolean {
        val bin = dir.canonicalPath
        val path = f.canonicalPath
        // Comparing against bin plus a separator keeps a sibling such as ".Win95RecycleBinX" from
        // counting as inside the bin.
        return path == bin || path.startsWith(bin + File.separator)
    }

    @Synchronized
    fun items(): List<Item> = load().sortedByDescending { it.deletedAt }

    fun isEmpty() = items().isEmpty()

    // Index reads and writes run inside @Synchronized so two callers of
    // save() can't interleave and resurrect or lose an entry.
    @Synchronized
    @Throws(IOException::class)
    fun recycle(f: File, now: Long = System.currentTimeMillis()): Item {
        if (!f.exists()) throw IOException("${f.name} no longer exists.")
        if (contains(f)) throw IOException("That is already in the Recycle Bin.")
        dir.mkdirs()
        // Ids double as unique filenames; when two deletions land in the
        // same millisecond, suffix the second until it's free.
        var id = now.toString(36)
        var n = 0
        // With the same millisecond, ids go "<base36>", then "<base36>-1", "<base36>-2", and so
        // on.
        while (File(dir, id).exists()) id = now.toString(36) + "-" + (++n)
        val size = if (f.isDirectory) f.walkBottomUp().filter { it.isFile }.sumOf { it.length() } else f.length()
        val item = Item(id, f.name, relative(f), now, f.isDirectory, size)
        // The move happens before the index write, so a failed move leaves the index untouched.
        if (!f.renameTo(File(dir, id)))
            throw IOException("${f.name} can't be moved to the Recycle Bin.")
        save(load() + item)
        return item
    }

    /** Puts an item back where it came from, returning where it landed. */
    @Synchronized
    fun restore(id: String): File {
        val all = load()
        val item = all.find { it.id == id } ?: throw IOException("That item is gone.")
        val stored = File(dir, id)
        if (!stored.exists()) {
            // Listed but missing on disk; drop the stale row.
            save(all - item)
            throw IOException("${item.name} is no longer in the Recycle Bin.")
        }
        val target = freeName(File(root, item.from))
        target.parentFile?.mkdirs()
        if (!stored.renameTo(target)) throw IOException("${item.name} can't be restored.")
        save(all - item)
        return target
    }

    @Synchronized
    fun purge(id: String) {
        val all = load()
        // An unknown id is a no-op.
        val item = all.find { it.id == id } ?: return
        File(dir, id).deleteRecursively()
        save(all - item)
    }

    @Synchronized
    fun empty() {
        // Every stored item goes, but the index file is kept and then rewritten as an empty list.
        dir.listFiles()?.forEach { if (it.name != INDEX) it.deleteRecursively() }
        save(emptyList())
    }

    private fun relative(f: File): String =
        f.canonicalPath.removePrefix(root.canonicalPath).trimStart(File.separatorChar)

    private fun freeName(f: File): File {
        if (!f.exists()) return f
        val dot = f.name.lastIndexOf('.')
        // A dot at index 0 is not an extension, and directories never get one: "a.txt" becomes "a
        // (2).txt", while ".profile" becomes ".profile (2)".
        val (stem, ext) = if (dot > 0 && !f.isDirectory)
            f.name.substring(0, dot) to f.name.substring(dot) else f.name to ""
        var n = 2
        while (true) {
            val candidate = File(f.parentFile, "$stem ($n)$ext")
            if (!candidate.exists()) return candidate
            n++
        }
    }

    /** Rows whose stored file is gone are dropped. */
    private fun load(): List<Item> {
        if (!index.exists()) return emptyList()
        return try {
            val a = JSONArray(index.readText())
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Item(o.getString("id"), o.getString("name"), o.getString("from"),
                    o.getLong("at"), o.optBoolean("dir"), o.optLong("size"))
            }.filter { File(dir, it.id).exists() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun save(items: List<Item>) {
        dir.mkdirs()
        val a = JSONArray()
        for (item in items) a.put(JSONObject()
            .put("id", item.id).put("name", item.name).put("from", item.from)
            .put("at", item.deletedAt).put("dir", item.isDir).put("size", item.size))
        // Write-then-rename so an interrupted write doesn't leave a
        // truncated index behind.
        val tmp = File(dir, "$INDEX.tmp")
        tmp.writeText(a.toString())
        // If renameTo can't replace an existing index, delete the old one and retry.
        if (!tmp.renameTo(index)) {
            index.delete()
            tmp.renameTo(index)
        }
    }

    companion object {
        const val DIR = ".Win95RecycleBin"
        private const val INDEX = "index.json"
    }
}
