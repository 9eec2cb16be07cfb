package app.bramp.android

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A small always-on playback log. Every add() goes to logcat and, once
 *  init() has run, to <app files>/playback-log.txt, which is trimmed back to
 *  the last KEEP lines when it grows too long. */
object StopLog {
    private const val KEEP = 3000
    private const val FILE = "playback-log.txt"
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private var file: File? = null
    private var lines = 0

    fun init(context: Context) {
        if (file != null) return
        // Falls back to internal storage when external storage is unavailable.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val f = File(dir, FILE)
        // Counting existing lines keeps trimming accurate across restarts; an unreadable file
        // counts as 0.
        lines = runCatching { f.readLines().size }.getOrDefault(0)
        file = f
    }

    @Synchronized
    fun add(what: String) {
        Log.i("BrampStop", what)
        val f = file ?: return
        runCatching {
            f.appendText("${time.format(Date())}  $what\n")
            // Keep the file from growing without bound.
            if (++lines > 3600) {
                val kept = f.readLines().takeLast(KEEP)
                f.writeText(kept.joinToString("\n", postfix = "\n"))
                lines = kept.size
            }
        }
    }
}
