/*
 * Models a lyrics load as Loading, Found with a SongLyrics and a JSONObject, None, or Failed with
 * a message.
 */
package app.bramp.android

import org.json.JSONObject

internal sealed interface LyricsState {
    data object Loading : LyricsState

    data class Found(val l: SongLyrics, val json: JSONObject) : LyricsState

    data object None : LyricsState

    data class Failed(val message: String) : LyricsState
}
