package app.bramp.android

import org.json.JSONObject

/** Timed lyrics for the now-playing song: the lines, whether they are synced,
 *  and the server's and the user's offsets. */
data class SongLyrics(
    val synced: Boolean,
    val offsetMs: Long, // the server's offset, user's part excluded
    val userOffsetMs: Long,
    val lines: List<LyricLine>,
    val source: String,
) {
    /** Index of the line being sung at [positionMs], or -1 before the first.
     *  Only meaningful for synced lyrics. */
    fun current(positionMs: Long): Int {
        if (!synced) return -1
        // Both offsets shift the lookup; e.g. position 10000 with offsets 300 and 200 finds the
        // line starting at or before 10500.
        val target = positionMs + offsetMs + userOffsetMs
        // Scanning from the end means the last line whose start is at or before the target wins.
        for (i in lines.indices.reversed()) {
            val s = lines[i].startMs
            if (s != null && s <= target) return i
        }
        return -1
    }

    /** Seek target (raw position) that puts line [index] under the cursor, or
     *  null without a start to seek to. */
    fun seekTo(index: Int): Long? {
        val s = lines.getOrNull(index)?.startMs ?: return null
        // Inverse of current(), clamped so an early line never gives a negative position.
        return (s - offsetMs - userOffsetMs).coerceAtLeast(0)
    }

    companion object {
        fun parse(o: JSONObject): SongLyrics? {
            val arr = o.optJSONArray("line") ?: return null
            val lines = arr.objects().map { obj ->
                LyricLine(
                    startMs = if (obj.has("start")) obj.optLong("start") else null,
                    text = obj.optString("value"),
                )
            }
            // A line array with no entries gives null, not empty lyrics.
            if (lines.isEmpty()) return null
            val userOffset = o.optLong("brampUserOffset", 0)
            // Synced only if the flag says so AND every line carries a start.
            val synced = o.optBoolean("synced") && lines.all { it.startMs != null }
            return SongLyrics(
                synced = synced,
                offsetMs = o.optLong("offset", 0) - userOffset,
                userOffsetMs = userOffset,
                lines = lines,
                source = o.optString("brampSource", "server"),
            )
        }
    }
}
