package app.bramp.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable on-device record of played songs awaiting delivery to the server.
 *
 * A play is written down here first, and forgotten only once the server
 * has accepted it.
 */
object PlaysOutbox {
    private const val KEY = "plays"
    // Beyond this many plays the oldest are dropped.
    private const val MAX = 2000

    private fun prefs(context: Context) =
        context.getSharedPreferences("outbox", Context.MODE_PRIVATE)

    /** Set down one played song. Always local. */
    @Synchronized
    fun add(context: Context, songId: String, atMs: Long) {
        val all = read(context) + (songId to atMs)
        // Keeps the newest MAX: with 2000 stored, adding one drops the oldest.
        write(context, all.takeLast(MAX))
    }

    /**
     * Deliver everything written down, in order, stopping at the first
     * failure. Delivered plays are forgotten; undelivered ones are kept
     * for the next attempt.
     */
    @Synchronized
    fun flush(context: Context, api: Subsonic) {
        val all = read(context)
        if (all.isEmpty()) return
        var sent = 0
        for ((id, at) in all) {
            // Any exception counts as failure; stopping keeps later plays in order behind it.
            if (runCatching { api.scrobble(id, true, at) }.isFailure) break
            sent++
        }
        // Nothing is written when nothing was delivered.
        if (sent > 0) write(context, all.drop(sent))
    }

    private fun read(context: Context): List<Pair<String, Long>> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        // Unparseable data reads as empty and is replaced by the next write.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(o.optString("id") to o.optLong("at"))
            }
        }
    }

    private fun write(context: Context, all: List<Pair<String, Long>>) {
        val arr = JSONArray()
        for ((id, at) in all) arr.put(JSONObject().put("id", id).put("at", at))
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }
}
