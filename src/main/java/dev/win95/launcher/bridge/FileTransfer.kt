package dev.win95.launcher.bridge

import android.util.Base64
import dev.win95.launcher.RecycleBin
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone files over the bridge, one request at a time.
 *
 * Paths start at the storage the phone handed us, and never leave it: ".."
 * and symlink escapes get stopped. Downloads stream in 256 KiB base64
 * chunks so one big file can't allocate the heap. Uploads land in a .part
 * file that is renamed only when the last chunk arrives, so a dropped
 * connection leaves the original alone.
 *
 * Every change that could affect the drive calls [onChanged].
 */
class FileTransfer(
    private val root: () -> File?,
    private val onChanged: () -> Unit,
) {
    /* One worker keeps chunk order. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "win95-files").apply { isDaemon = true }
    }

    /**
     * Drops queued requests; later fs.* messages are rejected in handle() and get no reply.
     */
    fun stop() {
        io.shutdownNow()
    }

    /** Claim fs.* messages. Returns false so other handlers get the rest. */
    fun handle(c: MiniWebSocketServer.Connection, type: String, msg: JSONObject): Boolean {
        if (!type.startsWith("fs.")) return false
        try {
            // Work runs on the worker, not the socket thread. The message counts as claimed even
            // if rejected.
            io.execute { run(c, type, msg) }
        } catch (_: RejectedExecutionException) {
        }
        return true
    }

    private fun run(c: MiniWebSocketServer.Connection, type: String, msg: JSONObject) {
        // Echoed on every reply, errors included, so the PC can match answers to requests.
        val req = msg.opt("req")
        val reply = try {
            val base = root() ?: throw IOException(NO_ACCESS)
            val path = msg.optString("path")
            when (type) {
                "fs.list" -> list(base, path)
                "fs.read" -> read(base, path, msg.optLong("offset"))
                "fs.delete" -> delete(base, path)
                "fs.mkdir" -> mkdir(base, path)
                "fs.write" -> write(base, path, msg.optLong("offset"), msg.optString("data"), msg.optBoolean("last"))
                else -> throw IOException("Unknown request.")
            }
        } catch (e: Exception) {
            // Any failure becomes fs.error, and its message is shown to the user as is.
            JSONObject().put("type", "fs.error").put("message", e.message ?: e.javaClass.simpleName)
        }
        reply.put("req", req)
        try {
            c.send(reply.toString())
        } catch (_: IOException) {
            /* The client left while we were busy; nothing to tell it. */
            c.close()
        }
    }

    /** The path a request names, proven to still live inside the storage. */
    internal fun resolve(base: File, rel: String): File {
        // Canonical paths resolve ".." and symlinks, so the prefix test compares real locations.
        val canon = base.canonicalFile
        val clean = rel.replace('\\', '/').trim('/')
        // An empty path, or only slashes, names the storage root itself.
        val f = if (clean.isEmpty()) canon else File(canon, clean).canonicalFile
        // The separator is needed: without it "/storage/emulated/0x" would pass as inside
        // "/storage/emulated/0".
        if (f != canon && !f.path.startsWith(canon.path + File.separator)) {
            throw IOException("That path is outside the phone's storage.")
        }
        return f
    }

    /**
     * The root maps to "", and separators become '/' for the PC.
     */
    private fun relOf(base: File, f: File): String =
        f.canonicalPath.removePrefix(base.canonicalPath).trim(File.separatorChar)
            .replace(File.separatorChar, '/')

    private fun list(base: File, rel: String): JSONObject {
        val dir = resolve(base, rel)
        if (!dir.isDirectory) throw IOException("That folder no longer exists.")
        val entries = JSONArray()
        /* Dot-files are hidden from the PC; folders come first, then by name. */
        for (f in (dir.listFiles() ?: emptyArray()).filter { !it.name.startsWith(".") }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))) {
            entries.put(
                JSONObject()
                    .put("name", f.name)
                    .put("dir", f.isDirectory)
                    .put("size", if (f.isDirectory) 0L else f.length())
                    .put("mtime", f.lastModified())
            )
        }
        return JSONObject().put("type", "fs.list").put("path", relOf(base, dir)).put("entries", entries)
    }

    private fun read(base: File, rel: String, offset: Long): JSONObject {
        val f = resolve(base, rel)
        if (!f.isFile) throw IOException("That file no longer exists.")
        val size = f.length()
        // E.g. size 600 KiB at offset 512 KiB reads 88 KiB. An offset at or past the end reads
        // nothing and reports eof.
        val want = minOf(CHUNK.toLong(), (size - offset).coerceAtLeast(0L)).toInt()
        val buf = ByteArray(want)
        RandomAccessFile(f, "r").use {
            it.seek(offset.coerceIn(0L, size))
            it.readFully(buf)
        }
        return JSONObject().put("type", "fs.data").put("offset", offset).put("size", size)
            .put("data", Base64.encodeToString(buf, Base64.NO_WRAP)).put("eof", offset + want >= size)
    }

    private fun write(base: File, rel: String, offset: Long, data: String, last: Boolean): JSONObject {
        val dest = resolve(base, rel)
        val dir = dest.parentFile ?: throw IOException("Bad file name.")
        if (!dir.isDirectory) throw IOException("The folder no longer exists.")
        if (dest.name.isEmpty() || dest.name.any { it in "/\\:*?\"<>|" }) throw IOException("Bad file name.")
        val part = File(dir, dest.name + ".part")
        val bytes = Base64.decode(data, Base64.DEFAULT)
        // Offset 0 starts fresh, dropping any .part left by an earlier broken upload.
        if (offset == 0L) {
            part.delete()
        } else if (part.length() != offset) {
            /* A stray chunk must not punch a hole in the part file - fail
             * the upload whole and let the PC start over. */
            throw IOException("The upload got out of step. Try again.")
        }
        // Appending is only correct because the part length was just checked to equal the offset.
        FileOutputStream(part, true).use { it.write(bytes) }
        // The returned offset is the next one the PC should send.
        val reply = JSONObject().put("type", "fs.ok").put("offset", offset + bytes.size)
        if (last) {
            // An existing file is never overwritten; the upload takes a free name like "report
            // (2).pdf".
            val target = freeName(dest)
            if (!part.renameTo(target)) throw IOException("Could not save ${target.name}.")
            reply.put("path", relOf(base, target))
            onChanged()
        }
        return reply
    }

    private fun freeName(f: File): File {
        if (!f.exists()) return f
        // A leading dot is not an extension: ".profile" becomes ".profile (2)". "a.tar.gz" becomes
        // "a.tar (2).gz".
        val dot = f.name.lastIndexOf('.').takeIf { it > 0 } ?: f.name.length
        val stem = f.name.substring(0, dot)
        val ext = f.name.substring(dot)
        var n = 2
        while (true) {
            val candidate = File(f.parentFile, "$stem ($n)$ext")
            if (!candidate.exists()) return candidate
            n++
        }
    }

    private fun mkdir(base: File, rel: String): JSONObject {
        val f = resolve(base, rel)
        if (f.exists()) throw IOException("${f.name} already exists.")
        if (!f.mkdirs()) throw IOException("Could not create ${f.name}.")
        onChanged()
        return JSONObject().put("type", "fs.ok").put("path", relOf(base, f))
    }

    private fun delete(base: File, rel: String): JSONObject {
        val f = resolve(base, rel)
        // resolve returns canonical paths, so compare against the canonical root.
        if (f == base.canonicalFile) throw IOException("You can't delete the whole drive.")
        /* Deleted files go to the phone's Recycle Bin; what is already in it
         * stays there. */
        val bin = RecycleBin(base)
        // Items already in the Recycle Bin are refused here, not deleted for good.
        if (!bin.contains(f)) {
            bin.recycle(f)
        } else {
            throw IOException("That is in the phone's Recycle Bin; empty it on the phone.")
        }
        onChanged()
        return JSONObject().put("type", "fs.ok")
    }

    companion object {
        /**
         * 256 KiB raw becomes 349,528 base64 characters per message.
         */
        const val CHUNK = 256 * 1024
        private const val NO_ACCESS = "The launcher can't see the phone's files yet. " +
            "On the phone, open My Documents and press Allow."
    }
}
