package app.bramp.android

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.Tracks
import androidx.media3.extractor.metadata.id3.InternalFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.vorbis.VorbisComment
import java.util.HashMap
import kotlin.math.pow

/** Per-track levelling. Persisted mode + resolve the ExoPlayer volume from the track's metadata. */
object Levelling {
    private const val PREFS = "settings"
    private const val KEY = "levelling"

    /** Off: flat. Track: the track's own gain (falling back to album). Album: the album gain (falling back to track). */
    enum class Mode(val label: String) { Off("Off"), Track("Song"), Album("Album") }

    fun mode(context: Context): Mode {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        // Stored by enum name, not label; a missing or unknown value means Track.
        return Mode.entries.firstOrNull { it.name == raw } ?: Mode.Track
    }

    fun setMode(context: Context, mode: Mode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, mode.name).apply()
    }

    /**
     * Linear 0–1 volume for the ExoPlayer. Reads ReplayGain (Vorbis comments, TXXX frames and
     * internal frames) and EBU R128 (R128_*_GAIN) from the audio tracks in [tracks]. With no gain
     * tags, falls back to [serverDb]. Converts dB → linear 10^(dB/20), clipped to ≤1 so a boost
     * can't hard-clip.
     */
    fun volume(tracks: Tracks, mode: Mode, serverDb: Float?): Float {
        if (mode == Mode.Off) return 1f
        val tags = HashMap<String, String>()
        tracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEach
            (0 until group.length).forEach { i ->
                group.getTrackFormat(i).metadata?.let { collect(it, tags) }
            }
        }
        val track = gain(tags, "track")
        val album = gain(tags, "album")
        val db = when (mode) {
            Mode.Album -> album ?: track
            else -> track ?: album
        } ?: serverDb ?: return 1f
        // E.g. -6 dB → 10^-0.3 ≈ 0.50; +3 dB → 1.41, clamped to 1.
        return 10.0.pow((db / 20f).toDouble()).toFloat().coerceIn(0f, 1f)
    }

    /** "5.5 dB" / "-3,10 db" → 5.5; EBU R128 gain (Q8.8 dB) → 5 + value/256. */
    private fun gain(tags: Map<String, String>, which: String): Float? {
        // An unparseable ReplayGain value falls through to the R128 tag instead of ending the
        // search.
        tags["replaygain_${which}_gain"]?.let { number(it)?.let { db -> return db } }
        // R128 gains target -23 LUFS versus ReplayGain's -18, hence the 5 dB offset; e.g. 1280 → 5
        // + 5 = 10 dB.
        tags["r128_${which}_gain"]?.trim()?.toIntOrNull()?.let { return 5f + it / 256f }
        return null
    }

    private fun collect(m: Metadata, into: MutableMap<String, String>) {
        for (i in 0 until m.length()) {
            // Keys are lowercased, and later entries, from any audio track, overwrite earlier ones
            // with the same key.
            when (val e = m[i]) {
                is VorbisComment -> into[e.key.lowercase()] = e.value
                is TextInformationFrame -> if (e.id == "TXXX") e.description?.let {
                    into[it.lowercase()] = e.value
                }
                is InternalFrame -> into[e.description.lowercase()] = e.text
                else -> {}
            }
        }
    }

    /**
     * Takes the first number in the string and accepts a comma as the decimal separator.
     */
    private fun number(s: String): Float? =
        Regex("[-+]?\\d+(?:[.,]\\d+)?").find(s)?.value?.replace(',', '.')?.toFloatOrNull()
}
