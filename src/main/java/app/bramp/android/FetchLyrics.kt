package app.bramp.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetch the raw lyrics JSON off the main thread, wrapped in a [Result].
 */
internal suspend fun fetchLyrics(api: Subsonic, id: String): Result<JSONObject?> =
    withContext(Dispatchers.IO) { runCatching { api.lyricsJson(id) } }
