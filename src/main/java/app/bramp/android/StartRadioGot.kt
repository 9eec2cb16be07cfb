package app.bramp.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch a radio seed song and its similar tracks off the main thread; null on failure. */
internal suspend fun startRadioGot(api: Subsonic, id: String): Pair<Song, List<Song>>? =
    withContext(Dispatchers.IO) { runCatching { api.song(id) to api.similarSongs(id, PlaybackService.RADIO_START) }.getOrNull() }
