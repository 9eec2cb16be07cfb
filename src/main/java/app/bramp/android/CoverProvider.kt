package app.bramp.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Serves cover art to other processes, such as the appwidget host.
 *
 * Two behaviours, one provider:
 *  * `keep` copies a song's art into our own files directory, so it stays
 *    available after caches are cleared.
 *  * `openFile` answers from there when the art was kept, and otherwise
 *    fetches it from the server into the cache directory.
 */
class CoverProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String = "image/*"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only plain "r" is accepted; "rw" and "w" fail.
        if (mode != "r") throw FileNotFoundException("Covers are read only")
        val ctx = context ?: throw FileNotFoundException()
        // Path is cover/<id>/<size>, the id already decoded. A size of 5000 becomes 1200, 10
        // becomes 64, and a missing or non-numeric one 400.
        val id = uri.pathSegments.getOrNull(1) ?: throw FileNotFoundException("No cover id")
        // Clamped: the caller's number becomes part of a filename.
        val size = uri.pathSegments.getOrNull(2)?.toIntOrNull()?.coerceIn(64, 1200) ?: SIZE

        // Kept art is preferred over a cached copy.
        val kept = File(File(ctx.filesDir, DIR), name(id, size))
        // Kept copies exist only at SIZE and the name includes the size, so this hits only for
        // 400.
        if (kept.exists()) return ParcelFileDescriptor.open(kept, ParcelFileDescriptor.MODE_READ_ONLY)

        // Otherwise fetched once into the cache directory and served from there.
        val hit = File(ctx.cacheDir, DIR).apply { mkdirs() }.resolve(name(id, size))
        // Without saved server settings the cover reads as missing.
        if (!hit.exists()) download(Subsonic.saved(ctx) ?: throw FileNotFoundException(), id, size, hit)
        return ParcelFileDescriptor.open(hit, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        private const val AUTHORITY = "app.bramp.android.covers"
        private const val DIR = "covers"

        // Default size, and the size kept copies are stored at.
        private const val SIZE = 400

        /** The URI the widget hands to its host. The size is part of the key. */
        fun uri(id: String, size: Int = SIZE): Uri =
            Uri.parse("content://$AUTHORITY/cover/${Uri.encode(id)}/$size")

        /**
         * Copies [id] into our own storage. A failure is swallowed: a song
         * without its kept cover still plays.
         */
        fun keep(context: Context, api: Subsonic, id: String) {
            val dir = File(context.filesDir, DIR).apply { mkdirs() }
            val file = dir.resolve(name(id, SIZE))
            if (file.exists()) return
            runCatching { download(api, id, SIZE, file) }
        }

        /**
         * Each UTF-8 byte becomes two lowercase hex digits, negative bytes included: id "ab" at
         * 400 gives "6162_400".
         */
        private fun name(id: String, size: Int): String {
            // Hex, so no id can spell a path their way.
            val hex = id.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }
            return "${hex}_$size"
        }

        private fun download(api: Subsonic, id: String, size: Int, to: File) {
            val conn = URL(api.coverUrl(id, size)).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            try {
                // FileNotFoundException is an IOException, so the catch below rewraps it: a 404
                // surfaces as "Cannot load the cover: No cover 404".
                if (conn.responseCode != 200) throw FileNotFoundException("No cover ${conn.responseCode}")
                // Through a .part and a rename, so the widget never opens half a
                // picture.
                val part = File(to.parentFile, "${to.name}.part")
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                // On a failed rename the file stays missing, so openFile's next open throws
                // FileNotFoundException and keep just ends.
                if (!part.renameTo(to)) part.delete()
            } catch (e: IOException) {
                // Every I/O failure reaches the caller as FileNotFoundException.
                throw FileNotFoundException("Cannot load the cover: ${e.message}")
            } finally {
                conn.disconnect()
            }
        }
    }
}
