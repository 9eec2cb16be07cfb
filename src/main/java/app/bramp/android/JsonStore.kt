package app.bramp.android

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * A disk cache of raw JSON, one file per id under app-internal storage. Best-effort throughout —
 * a full/read-only disk degrades to "no cache", never a crash — and bounded, so a long-running
 * client can't accumulate JSON files without limit.
 */
class JsonStore(private val folder: String, private val keep: Int = 2_000) {
    private fun dir(context: Context) = File(context.filesDir, folder).apply { mkdirs() }

    /**
     * Only letters, digits, '-' and '_' survive, so an id can't reach outside the folder; ids that
     * differ only in other characters share one file.
     */
    private fun file(context: Context, id: String) =
        File(dir(context), id.filter { it.isLetterOrDigit() || it == '-' || it == '_' } + ".json")

    fun load(context: Context, id: String): JSONObject? =
        runCatching { JSONObject(file(context, id).readText()) }.getOrNull()

    /**
     * Persisting null removes the file. Once the folder holds more than [keep] plus a tenth,
     * the oldest entries are pruned back down to [keep].
     */
    fun save(context: Context, id: String, o: JSONObject?) {
        runCatching {
            val f = file(context, id)
            if (o == null) { f.delete(); return@runCatching }
            f.writeText(o.toString())
            val files = dir(context).listFiles().orEmpty()
            // Pruning waits for 10% slack so it runs in batches: with keep 2000, the 2201st file
            // deletes the 201 oldest.
            if (files.size > keep + keep / 10) {
                files.sortedBy { it.lastModified() }.take(files.size - keep).forEach { it.delete() }
            }
        }
    }
}
